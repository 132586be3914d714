package com.tridium.cloudLink.schedule;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A custom schedule further limited to the window between notBefore and until.
 */
@NiagaraType
@NiagaraProperty(
    name = "notBefore",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT"
)
@NiagaraProperty(
    name = "until",
    type = "BAbsTime",
    defaultValue = "BAbsTime.END_OF_TIME"
)
@NiagaraProperty(
    name = "interval",
    type = "int",
    defaultValue = "0",
    facets = { @Facet(name = "BFacets.MIN", value = "0")},
    flags = Flags.READONLY | Flags.HIDDEN
)

public class BGeneralSchedule extends BCustomSchedule
{
    
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "notBefore"

  /**
   * Slot for the {@code notBefore} property.
   * @see #getNotBefore
   * @see #setNotBefore
   */
  public static final Property notBefore = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code notBefore} property.
   * @see #notBefore
   */
  public BAbsTime getNotBefore() { return (BAbsTime)get(notBefore); }

  /**
   * Set the {@code notBefore} property.
   * @see #notBefore
   */
  public void setNotBefore(BAbsTime v) { set(notBefore, v, null); }

  //endregion Property "notBefore"

  //region Property "until"

  /**
   * Slot for the {@code until} property.
   * @see #getUntil
   * @see #setUntil
   */
  public static final Property until = newProperty(0, BAbsTime.END_OF_TIME, null);

  /**
   * Get the {@code until} property.
   * @see #until
   */
  public BAbsTime getUntil() { return (BAbsTime)get(until); }

  /**
   * Set the {@code until} property.
   * @see #until
   */
  public void setUntil(BAbsTime v) { set(until, v, null); }

  //endregion Property "until"

  //region Property "interval"

  /**
   * Slot for the {@code interval} property.
   * @see #getInterval
   * @see #setInterval
   */
  public static final Property interval = newProperty(Flags.HIDDEN | Flags.READONLY, 0, BFacets.make(BFacets.MIN, 0));

  /**
   * Get the {@code interval} property.
   * @see #interval
   */
  public int getInterval() { return getInt(interval); }

  /**
   * Set the {@code interval} property.
   * @see #interval
   */
  public void setInterval(int v) { setInt(interval, v, null); }

  //endregion Property "interval"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGeneralSchedule.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isEffective(BAbsTime at)
    {
        // Effective only when the base schedule is effective and the time lies within notBefore to
        // until, both ends included, since isBefore and isAfter are strict.
        boolean effective = super.isEffective(at);
        return effective && !at.isBefore(getNotBefore()) && !at.isAfter(getUntil());
    }

    @Override
    public BAbsTime nextEvent(BAbsTime at)
    {
        BAbsTime curr = at;
        BAbsTime next = super.nextEvent(curr);

        if (next == null) { return next; }

        // Skip events that happen before notBefore
        while (next != null && getNotBefore().isAfter(next))
        {
            curr = next;
            next = super.nextEvent(curr);
        }

        // The base schedule ran out of events before reaching notBefore.
        if (next == null) { return null; }

        // The event must be strictly before until, so an event exactly at until yields null.
        return getUntil().isAfter(next) ? next : null;
    }
}
