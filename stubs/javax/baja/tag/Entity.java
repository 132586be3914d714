// Stand-in for the Niagara framework's javax.baja.tag.Entity: holds only what cloudLink calls.
package javax.baja.tag;

/** An object that carries tags and relations. */
public interface Entity
{
  Tags tags();

  Relations relations();
}
