// Stand-in for the Niagara framework's javax.baja.security.Auditor: holds only what cloudLink calls.
package javax.baja.security;

/** Records security-relevant operations. */
public interface Auditor
{
  void audit(AuditEvent event);
}
