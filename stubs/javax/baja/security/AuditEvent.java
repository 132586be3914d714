// Stand-in for the Niagara framework's javax.baja.security.AuditEvent: holds only what cloudLink calls.
package javax.baja.security;

/** One audited operation: what was done, to which target and slot, old and new value, and by whom. */
public class AuditEvent
{
  public AuditEvent(String operation, String target, String slotName, String oldValue, String value, String userName)
  {
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.value = value;
    this.userName = userName;
  }

  public String getOperation() { return operation; }
  public String getTarget() { return target; }
  public String getValue() { return value; }
  public String getUserName() { return userName; }

  @Override
  public String toString()
  {
    return operation + ' ' + target + (slotName == null ? "" : "/" + slotName) + " by " + userName;
  }

  private final String operation;
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String value;
  private final String userName;
}
