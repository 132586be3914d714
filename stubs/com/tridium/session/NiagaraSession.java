// Stand-in for the Niagara framework's com.tridium.session.NiagaraSession: holds only what cloudLink calls.
package com.tridium.session;

import com.tridium.authn.LoginFailureCause;
import java.util.Map;
import javax.baja.user.BUser;

/** A login session of the station, kept by the SessionManager. */
public interface NiagaraSession
{
  Map<String, String> getSessionInfo();
  String getRemoteHost();
  long getCreationTime();
  String getId();
  String getSuperId();
  void setSuperId(String superId);
  void doSetAuthenticated(BUser user);
  void invalidate();
  void invalidate(LoginFailureCause cause);
  String getAuditTarget();
}
