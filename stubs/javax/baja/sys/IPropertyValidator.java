// Stand-in for the Niagara framework's javax.baja.sys.IPropertyValidator: holds only what cloudLink calls.
package javax.baja.sys;

/** Checks proposed property values before a set; throws to refuse. */
public interface IPropertyValidator
{
  void validateSet(Validatable validatable, Context context);
}
