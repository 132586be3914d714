// Stand-in for the Niagara framework's javax.baja.history.BBooleanTrendRecord: a history record of a boolean point's value.
package javax.baja.history;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A record of a boolean value and its status. */
public class BBooleanTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, BBoolean.FALSE, null);

  public static final Type TYPE = Sys.loadType(BBooleanTrendRecord.class);
  @Override public Type getType() { return TYPE; }

  @Override public Property getValueProperty() { return value; }
}
