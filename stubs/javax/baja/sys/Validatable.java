// Stand-in for the Niagara framework's javax.baja.sys.Validatable: holds only what cloudLink calls.
package javax.baja.sys;

public interface Validatable
{
  BComplex getExistingComplex();
  Property[] getModifiedProperties();
  BValue getProposedValue(Property property);
  default BValue getExistingValue(Property property) { return getExistingComplex().get(property); }
}
