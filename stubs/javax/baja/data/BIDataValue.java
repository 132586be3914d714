// Stand-in for the Niagara framework's javax.baja.data.BIDataValue: holds only what cloudLink calls.
package javax.baja.data;

import java.io.IOException;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;

/** A simple value that can be a tag's or a facet's value. */
public interface BIDataValue extends BInterface
{
  BObject decodeFromString(String s) throws IOException;
}
