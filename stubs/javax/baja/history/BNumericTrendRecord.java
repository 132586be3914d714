// Stand-in for the Niagara framework's javax.baja.history.BNumericTrendRecord: a history record of a numeric point's value.
package javax.baja.history;

import javax.baja.sys.BDouble;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A record of a numeric value and its status. */
public class BNumericTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, BDouble.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);
  @Override public Type getType() { return TYPE; }

  @Override public Property getValueProperty() { return value; }
}
