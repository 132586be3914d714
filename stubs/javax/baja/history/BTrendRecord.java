// Stand-in for the Niagara framework's javax.baja.history.BTrendRecord: holds only what cloudLink calls.
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A history record of a point's value and status: the subclass names the property holding the
 * value. Both are written in their string forms.
 */
public abstract class BTrendRecord extends BHistoryRecord
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  public static final Type TYPE = Sys.loadType(BTrendRecord.class);

  public abstract Property getValueProperty();

  public BStatus getStatus() { return (BStatus) get(status); }

  /** A record of the status value at the time: numeric, boolean, or else the value's string form. */
  public static BTrendRecord make(BAbsTime timestamp, BStatusValue v)
  {
    BTrendRecord r;
    if (v instanceof BStatusNumeric) (r = new BNumericTrendRecord()).set(r.getValueProperty(), BDouble.make(((BStatusNumeric) v).getValue()));
    else if (v instanceof BStatusBoolean) (r = new BBooleanTrendRecord()).set(r.getValueProperty(), BBoolean.make(((BStatusBoolean) v).getValue()));
    else (r = new BStringTrendRecord()).set(r.getValueProperty(), BString.make(v.getValueValue().toString()));
    r.setTimestamp(timestamp);
    r.set(status, v.getStatus());
    return r;
  }

  /** The type of record that make gives for the status value. */
  public static Type typeFor(BStatusValue v)
  {
    return v instanceof BStatusNumeric ? BNumericTrendRecord.TYPE : v instanceof BStatusBoolean ? BBooleanTrendRecord.TYPE : BStringTrendRecord.TYPE;
  }

  @Override public boolean isFixedSize() { return false; }

  @Override
  protected void doWrite(DataOutput out) throws IOException
  {
    out.writeUTF(((BSimple) get(getValueProperty())).encodeToString());
    out.writeUTF(getStatus().encodeToString());
  }

  @Override
  protected void doRead(DataInput in) throws IOException
  {
    set(getValueProperty(), (BSimple) ((BSimple) get(getValueProperty())).decodeFromString(in.readUTF()));
    set(status, (BSimple) getStatus().decodeFromString(in.readUTF()));
  }
}
