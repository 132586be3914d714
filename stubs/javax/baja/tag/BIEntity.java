// Stand-in for the Niagara framework's javax.baja.tag.BIEntity: holds only what cloudLink calls.
package javax.baja.tag;

import javax.baja.sys.BInterface;

/** An object that carries tags and relations. */
public interface BIEntity extends BInterface, Entity
{
}
