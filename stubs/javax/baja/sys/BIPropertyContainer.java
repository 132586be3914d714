// Stand-in for the Niagara framework's javax.baja.sys.BIPropertyContainer: holds only what cloudLink calls.
package javax.baja.sys;

/** A complex that takes dynamic properties. */
public interface BIPropertyContainer extends BInterface
{
  Property add(String name, BValue value, int flags, BFacets facets, Context cx);
}
