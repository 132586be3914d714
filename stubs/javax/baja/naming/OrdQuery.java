// Stand-in for the Niagara framework's javax.baja.naming.OrdQuery: holds only what cloudLink calls.
package javax.baja.naming;

/** One query of an ord: "scheme:body". */
public interface OrdQuery
{
  String getScheme();
  String getBody();
}
