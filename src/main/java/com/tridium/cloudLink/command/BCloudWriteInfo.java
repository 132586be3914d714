package com.tridium.cloudLink.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Track cloudWrite slots.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "source",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = Flags.READONLY
    ),
    @NiagaraProperty(
        name = "expiration",
        type = "BAbsTime",
        defaultValue = "BAbsTime.DEFAULT",
        flags = Flags.READONLY
    ),
    @NiagaraProperty(
        name = "value",
        type = "BValue",
        defaultValue = "BString.DEFAULT",
        flags = Flags.READONLY
    ),
})
@NiagaraAction(
    name = "clearCloudWrite",
    flags = Flags.HIDDEN
)
public class BCloudWriteInfo
    extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "source"

  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  @Generated
  public static final Property source = newProperty(Flags.READONLY, BString.DEFAULT, null);
  
  /**
   * Get the {@code source} property.
   * @see #source
   */
  @Generated
  public String getSource() { return getString(source); }
  
  /**
   * Set the {@code source} property.
   * @see #source
   */
  @Generated
  public void setSource(String v) { setString(source, v, null); }

  //endregion Property "source"

  //region Property "expiration"

  /**
   * Slot for the {@code expiration} property.
   * @see #getExpiration
   * @see #setExpiration
   */
  @Generated
  public static final Property expiration = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  
  /**
   * Get the {@code expiration} property.
   * @see #expiration
   */
  @Generated
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  
  /**
   * Set the {@code expiration} property.
   * @see #expiration
   */
  @Generated
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }

  //endregion Property "expiration"

  //region Property "value"

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   * @see #setValue
   */
  @Generated
  public static final Property value = newProperty(Flags.READONLY, BString.DEFAULT, null);
  
  /**
   * Get the {@code value} property.
   * @see #value
   */
  @Generated
  public BValue getValue() { return get(value); }
  
  /**
   * Set the {@code value} property.
   * @see #value
   */
  @Generated
  public void setValue(BValue v) { set(value, v, null); }

  //endregion Property "value"

  //region Action "clearCloudWrite"

  /**
   * Slot for the {@code clearCloudWrite} action.
   * @see #clearCloudWrite()
   */
  @Generated
  public static final Action clearCloudWrite = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code clearCloudWrite} action.
   * @see #clearCloudWrite
   */
  @Generated
  public void clearCloudWrite() { invoke(clearCloudWrite, null, null); }

  //endregion Action "clearCloudWrite"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudWriteInfo.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    if (resetTicket != null)
    {
      resetTicket.cancel();
    }
  }

  /**
   * Create the ticket for clearing the cloud write info.
   */
  public void makeTicket()
  {
    BRelTime resetTime = BAbsTime.now().delta(getExpiration());
    resetTicket = Clock.schedule(this, resetTime, clearCloudWrite, null);
  }

  /**
   * Remove this cloud write slot and its write link from the parent.
   */
  public void doClearCloudWrite()
  {
    BComponent parent = getParent().asComponent();
    synchronized (parent)
    {
      Property property = getPropertyInParent();
      //replace "cloudWrite" in property name with "writeLink" to get the link property name
      String linkName = CLOUD_WRITE.matcher(property.getName()).replaceAll(Matcher.quoteReplacement("writeLink"));
      parent.remove(linkName);
      parent.remove(property);
    }
    resetTicket = null;
  }

  public BPriorityLevel getPriority()
  {
    // Get the slot name from the knob associated between this component and its parent.
    for (Knob knob : getKnobs())
    {
      if (knob.getTargetComponent() == getParent())
      {
        String slotName = knob.getTargetSlotName();
        // Short slot names are taken as priority inputs, e.g. "in10"
        if (slotName.length() <= 4)
        {
          return BPriorityLevel.make("level_" + slotName.substring(2));
        }
        else
        {
          return BPriorityLevel.fallback;
        }
      }
    }

    return BPriorityLevel.none;
  }

  private Clock.Ticket resetTicket;
  private static final Pattern CLOUD_WRITE = Pattern.compile("cloudWrite", Pattern.LITERAL);
}
