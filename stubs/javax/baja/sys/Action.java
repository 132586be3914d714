// Stand-in for the Niagara framework's javax.baja.sys.Action: holds only what cloudLink calls.
package javax.baja.sys;

public class Action extends Slot
{
  Action(int flags, BValue parameterDefault, BFacets facets, boolean frozen)
  {
    super(flags, facets, frozen);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }
  @Override public boolean isAction() { return true; }

  final BValue parameterDefault;
}
