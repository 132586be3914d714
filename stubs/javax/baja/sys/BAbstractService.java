// Stand-in for the Niagara framework's javax.baja.sys.BAbstractService: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.license.Feature;
import javax.baja.status.BStatus;

/**
 * A service of the station: found by Sys.getService through the types it serves, with
 * enabled, status and faultCause. serviceStarted() follows started().
 */
public abstract class BAbstractService extends BComponent implements BIService
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public static final Type TYPE = Sys.loadType(BAbstractService.class);
  @Override public Type getType() { return TYPE; }

  public BStatus getStatus() { return (BStatus) get(status); }
  public String getFaultCause() { return getString(faultCause); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  /** The licence feature the service needs, or null when it needs none. */
  public Feature getLicenseFeature() { return null; }

  /** Whether the service's start is complete when started() returns. */
  public boolean completesStarted() { return false; }

  public void serviceStarted() throws Exception { }
  public void serviceStopped() throws Exception { }

  @Override void startedHook() throws Exception { fw(FW_SERVICE_STARTED, null, null, null, null); serviceStarted(); }
  @Override void stoppedHook() throws Exception { fw(FW_SERVICE_STOPPED, null, null, null, null); serviceStopped(); }

  public boolean isFatalFault() { return fatalFault != null; }
  public boolean isDisabled() { return !getEnabled(); }
  public boolean isOperational() { return isRunning() && !isFatalFault() && !isDisabled(); }

  /** Puts the service in fatal fault with the given cause. */
  public void configFatal(String cause)
  {
    fatalFault = cause == null ? "" : cause;
    updateStatus();
  }

  /** Puts the service in fault with the given cause until configOk. */
  public void configFail(String cause)
  {
    configFault = cause == null ? "" : cause;
    updateStatus();
  }

  public void configOk()
  {
    fatalFault = null;
    configFault = null;
    updateStatus();
  }

  public void updateStatus()
  {
    String fault = isFatalFault() ? fatalFault : configFault;
    if (fault != null)
    {
      set(status, BStatus.fault);
      set(faultCause, BString.make(fault));
    }
    else
    {
      set(status, isDisabled() ? BStatus.disabled : BStatus.ok);
      set(faultCause, BString.make(""));
    }
  }

  /** The host updates the status when the service is enabled or disabled, whatever changed() does. */
  @Override void changedHook(Property p) { if (p == enabled) updateStatus(); }

  private volatile String fatalFault;
  private volatile String configFault;
}
