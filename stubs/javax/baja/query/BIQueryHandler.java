// Stand-in for the Niagara framework's javax.baja.query.BIQueryHandler: holds only what cloudLink calls.
package javax.baja.query;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BInterface;

/** What answers the queries of ords (neql:, bql:). */
public interface BIQueryHandler extends BInterface
{
  /** Parses each query of each ord without resolving it: a SyntaxException or UnknownSchemeException names the first that does not parse. */
  static void validateQueryOrds(BOrdList ords)
  {
    for (BOrd ord : ords) ord.parse();
  }
}
