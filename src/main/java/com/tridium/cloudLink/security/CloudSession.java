/*
 * Represents a session started from the cloud for the station's session manager. Its id is
 * generated once in the constructor and its creation time is taken when the object is built.
 * Invalidating it removes it from SessionManager. It reports no remote host, empty session info
 * and a fixed audit target. Changing the super id requires the MODIFY_SESSION_IDS permission
 * whenever a security manager is installed.
 */
package com.tridium.cloudLink.security;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import javax.baja.user.BUser;

/**
 * CloudSession is a session initiated from the Cloud.
 *
 */
public final class CloudSession
implements NiagaraSession
{

  public CloudSession()
  {
    // The id is generated for this class with SESSION_ID_LEN, 25, and never changes afterwards
    // because the field is final.
    this.id = SessionManager.generateSessionId(CloudSession.class, SESSION_ID_LEN);
  }

  @Override
  public Map<String, String> getSessionInfo()
  {
    //TODO Maybe add some meaningful info here.
    return new HashMap<>();
  }

  @Override
  public String getRemoteHost()
  {
    // There is no remote host for this session; the value is meaningless here.
    return null;
  }

  @Override
  public long getCreationTime()
  {
    return creationTime;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public String getSuperId()
  {
    return superId;
  }

  @Override
  public void setSuperId(String superId)
  {
    final NiagaraBasicPermission  initPermission = new NiagaraBasicPermission(
        "MODIFY_SESSION_IDS");

      final SecurityManager sm = System.getSecurityManager();
      // With no security manager installed, the permission check is skipped and the super id is
      // set without one.
      if (sm != null)
      {
        sm.checkPermission(initPermission);
      }

      this.superId = superId;
  }

  @Override
  public void doSetAuthenticated(BUser user)
  {
  }

  @Override
  public void invalidate()
  {
    // Passes a null cause, since the overload below removes the session whatever the cause is.
    invalidate(null);
  }

  @Override
  public void invalidate(LoginFailureCause cause)
  {
    SessionManager.removeSession(this);
  }

  @Override
  public String getAuditTarget()
  {
    return "cloudLink.security";
  }

  private final String id;
  private String superId;
  private final long creationTime = System.currentTimeMillis();

  /**
   * Length of generated session id.
   */
  private static final int SESSION_ID_LEN = 25;
}
