/*
 * Keeps public, mutable sets of scribe factories for this package's custom components and
 * properties, which the static block fills on class load, and registers them on a biweekly reader
 * or writer on request. A reader must get registerPlugins before reading, and a writer before
 * writing, or the custom names are not mapped to these classes. A helper also records a warning
 * for each required property type that a component lacks.
 */
package com.tridium.cloudLink.schedule.plugin;

import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.io.scribe.component.ICalComponentScribe;
import biweekly.io.scribe.property.ICalPropertyScribe;
import biweekly.io.text.ICalReader;
import biweekly.io.text.ICalWriter;
import biweekly.property.ICalProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public final class PluginUtils
{
  private PluginUtils() { /* Prevent instantiation */ }

  /**
   * Validates that the given component includes at least one property of each of the specified property types.
   */
  @SafeVarargs
  public static void checkStandardRequired(ICalComponent cal, List<ValidationWarning> warnings, Class<? extends ICalProperty>... types)
  {
    // An empty types list adds nothing. Each type that has no property on the component adds one
    // warning, built from the library's numbered warning 2 and the class's simple name, so two
    // missing types give two warnings.
    for (Class<? extends ICalProperty> prop : types)
    {
      List<? extends ICalProperty> props = cal.getProperties(prop);
      if (props.isEmpty())
        warnings.add(new ValidationWarning(2, prop.getSimpleName()));
    }
  }

  public static void registerPlugins(ICalReader reader)
  {
    // Each supplier is invoked on every call, so each reader or writer gets its own new scribe
    // instances; component scribes are registered before property scribes.
    COMP_PLUGINS.forEach(s -> reader.registerScribe(s.get()));
    PROP_PLUGINS.forEach(s -> reader.registerScribe(s.get()));
  }

  public static void registerPlugins(ICalWriter writer)
  {
    COMP_PLUGINS.forEach(s -> writer.registerScribe(s.get()));
    PROP_PLUGINS.forEach(s -> writer.registerScribe(s.get()));
  }

  /**
   * HashSet has no defined iteration order, so the order in which scribes are registered is not
   * fixed. Anything added to these public sets before a registerPlugins call is registered as
   * well.
   */
  public final static Set<Supplier<ICalComponentScribe<? extends ICalComponent>>> COMP_PLUGINS = new HashSet<>();
  public final static Set<Supplier<ICalPropertyScribe<? extends ICalProperty>>> PROP_PLUGINS = new HashSet<>();

  static
  {
    COMP_PLUGINS.add(ScheduleVCalendarScribe::new);
    COMP_PLUGINS.add(ScheduleVEventScribe::new);

    PROP_PLUGINS.add(AlwaysEffectiveScribe::new);
    PROP_PLUGINS.add(CalNameScribe::new);
    PROP_PLUGINS.add(CleanupExpiredEventsScribe::new);
    PROP_PLUGINS.add(DayOfMonthScribe::new);
    PROP_PLUGINS.add(DayOfWeekScribe::new);
    PROP_PLUGINS.add(DefaultOutputScribe::new);
    PROP_PLUGINS.add(EffectiveValueScribe::new);
    PROP_PLUGINS.add(FacetsScribe::new);
    PROP_PLUGINS.add(MonthScribe::new);
    PROP_PLUGINS.add(NiagaraClassScribe::new);
    PROP_PLUGINS.add(ParentScribe::new);
    PROP_PLUGINS.add(RangeEndDayOfMonthScribe::new);
    PROP_PLUGINS.add(RangeEndDayOfWeekScribe::new);
    PROP_PLUGINS.add(RangeEndMonthScribe::new);
    PROP_PLUGINS.add(RangeEndYearScribe::new);
    PROP_PLUGINS.add(RangeStartDayOfMonthScribe::new);
    PROP_PLUGINS.add(RangeStartDayOfWeekScribe::new);
    PROP_PLUGINS.add(RangeStartMonthScribe::new);
    PROP_PLUGINS.add(RangeStartYearScribe::new);
    PROP_PLUGINS.add(ScanLimitScribe::new);
    PROP_PLUGINS.add(UnionScribe::new);
    PROP_PLUGINS.add(WeekOfMonthScribe::new);
    PROP_PLUGINS.add(YearScribe::new);
  }
}
