// Stand-in for the Niagara framework's javax.baja.history.BStringTrendRecord: a history record of a string point's value.
package javax.baja.history;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A record of a string value and its status. */
public class BStringTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);
  @Override public Type getType() { return TYPE; }

  @Override public Property getValueProperty() { return value; }
}
