// Stand-in for the Niagara framework's javax.baja.history.BTrendRecord: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A history record of a point's value: the subclass names the property holding the value. */
public abstract class BTrendRecord extends BHistoryRecord
{
  public static final Type TYPE = Sys.loadType(BTrendRecord.class);

  public abstract Property getValueProperty();
}
