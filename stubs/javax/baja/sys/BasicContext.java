// Stand-in for the Niagara framework's javax.baja.sys.BasicContext: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext implements Context
{
  public BasicContext() { this(null, null, BFacets.NULL); }
  public BasicContext(BUser user) { this(user, null, BFacets.NULL); }
  public BasicContext(Context base) { this(base == null ? null : base.getUser(), base, base == null ? BFacets.NULL : base.getFacets()); }
  public BasicContext(BUser user, String language) { this(user, null, BFacets.NULL); }
  public BasicContext(Context base, BFacets facets) { this(base == null ? null : base.getUser(), base, facets); }
  public BasicContext(BUser user, Context base, BFacets facets)
  {
    this.user = user;
    this.base = base;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  @Override public BFacets getFacets() { return facets; }
  @Override public BUser getUser() { return user != null ? user : base != null ? base.getUser() : null; }
  @Override public Context getBase() { return base; }

  private final BUser user;
  private final Context base;
  private final BFacets facets;
}
