// Stand-in for the Niagara framework's javax.baja.category.BCategoryService: holds only what cloudLink calls.
package javax.baja.category;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's categories service; ordMap holds the category masks of objects that are not components. */
public class BCategoryService extends BAbstractService
{
  public static final Property ordMap = newProperty(0, BOrdToCategoryMap.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BCategoryService.class);
  @Override public Type getType() { return TYPE; }

  public BOrdToCategoryMap getOrdMap() { return (BOrdToCategoryMap) get(ordMap); }
}
