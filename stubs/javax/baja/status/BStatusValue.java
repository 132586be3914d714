// Stand-in for the Niagara framework's javax.baja.status.BStatusValue: holds only what cloudLink calls.
package javax.baja.status;

import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A value with its status: the out of a control point, or one of its priority inputs. */
public abstract class BStatusValue extends BStruct implements BIStatusValue
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  /** A status value holding the value: numeric, boolean, enum, or its string form. */
  public static BStatusValue make(BValue value)
  {
    if (value instanceof BStatusValue) return (BStatusValue) value.newCopy();
    if (value instanceof BINumeric) return new BStatusNumeric(((BINumeric) value).getNumeric());
    if (value instanceof BIBoolean) return new BStatusBoolean(((BIBoolean) value).getBoolean());
    if (value instanceof BIEnum) return new BStatusEnum(((BIEnum) value).getEnum());
    return new BStatusString(value == null ? "" : value.toString());
  }

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public abstract Property getValueProperty();
  public BValue getValueValue() { return get(getValueProperty()); }
  public void setValueValue(BValue v) { set(getValueProperty(), v, null); }

  @Override public BStatusValue getStatusValue() { return this; }

  public void setStatusNull(boolean on) { setBit(BStatus.NULL, on); }
  public void setStatusDisabled(boolean on) { setBit(BStatus.DISABLED, on); }
  public void setStatusFault(boolean on) { setBit(BStatus.FAULT, on); }
  public void setStatusInAlarm(boolean on) { setBit(BStatus.ALARM, on); }
  public void setStatusUnackedAlarm(boolean on) { setBit(BStatus.UNACKED_ALARM, on); }

  private void setBit(int bit, boolean on) { setStatus(BStatus.make(getStatus(), bit, on)); }

  /** The value followed by the status, such as "21.5 {ok}". */
  @Override
  public String toString(Context cx) { return getValueValue().toString(cx) + ' ' + getStatus(); }

  @Override
  public String toString() { return toString(null); }
}
