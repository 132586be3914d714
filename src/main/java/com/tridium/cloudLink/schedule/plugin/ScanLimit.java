package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.property.ValuedProperty;
import biweekly.util.Duration;

import java.util.List;

/**
 * This property defines the end time for scanning the FutureEventList which limits
 * how far in the future the calendar will be scanned for events.
 */
public class ScanLimit extends ValuedProperty<Duration>
{
  public ScanLimit(ScanLimit scanLimit)
  {
    super(scanLimit);
  }

  public ScanLimit(Duration duration)
  {
    // A null duration becomes an empty Duration, which then fails the one-day check in validate.
    super(duration == null ? Duration.builder().build() : duration);
  }

  @Override
  public ScanLimit copy()
  {
    return new ScanLimit(this);
  }

  @Override
  protected void validate(List<ICalComponent> list, ICalVersion iCalVersion, List<ValidationWarning> warnings)
  {
    Duration duration = this.value;

    // The limit is 24*60*60*1000 = 86,400,000 ms, which fits in an int. Exactly one day passes
    // because the test is strict.
    if (duration.toMillis() < 24 * 60 * 60 * 1000) //< 24 hours
    {
      warnings.add(new ValidationWarning("Duration of ScanLimit is less than one day."));
    }
  }
}
