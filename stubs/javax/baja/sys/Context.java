// Stand-in for the Niagara framework's javax.baja.sys.Context: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context NULL = new BasicContext();
  Context commit = new BasicContext();

  default BFacets getFacets() { return BFacets.NULL; }
  default BObject getFacet(String name) { return getFacets().get(name); }
  default BUser getUser() { return null; }
  default String getLanguage() { return "en"; }
  default Context getBase() { return null; }
}
