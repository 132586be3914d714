// Stand-in for the Niagara framework's javax.baja.sys.BNumber: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BNumber extends BSimple implements BINumeric, BIDataValue
{
  public abstract double getDouble();
  public int getInt() { return (int) getDouble(); }
  public long getLong() { return (long) getDouble(); }
  public float getFloat() { return (float) getDouble(); }
  @Override public double getNumeric() { return getDouble(); }

  public static final Type TYPE = Sys.loadType(BNumber.class);
}
