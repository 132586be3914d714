// Stand-in for the Niagara framework's javax.baja.history.BHistoryRecord: holds only what cloudLink calls.
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * One record of a history: its timestamp, then the fields the subclass reads and writes. A record
 * is written with its timestamp as BAbsTime.encode in version 1 and encode48 in later versions.
 */
public abstract class BHistoryRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);

  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

  protected BHistoryRecord() { }
  protected BHistoryRecord(BAbsTime t) { setTimestamp(t); }

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  /** True when every record of the type takes the same number of bytes. */
  public boolean isFixedSize() { return true; }

  public final void write(DataOutput out) throws IOException
  {
    if (version == 1) getTimestamp().encode(out);
    else getTimestamp().encode48(out);
    doWrite(out);
  }

  public final BHistoryRecord read(DataInput in) throws IOException
  {
    if (version == 1) setTimestamp(BAbsTime.make(in.readLong(), BTimeZone.make(in.readUTF())));
    else setTimestamp(BAbsTime.make(((long) in.readUnsignedShort() << 32) | (in.readInt() & 0xffffffffL)));
    doRead(in);
    return this;
  }

  protected abstract void doWrite(DataOutput out) throws IOException;
  protected abstract void doRead(DataInput in) throws IOException;

  /** The encoding version of the record. */
  protected int version = 2;
}
