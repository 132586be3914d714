package com.tridium.cloudLink.security;

import com.tridium.fox.message.FoxMessage;

import java.io.IOException;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.fox.authn.BFoxCallbackHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Server side Fox callback handler for cloud connections. Reads the token from the Fox login
 * message and hands it to each {@link CloudCallback}.
 *
 * @see BFoxCloudAuthnHandler
 * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator
 */
@NiagaraType(agent = @AgentOn(types = {"cloudLink:CloudAuthenticationScheme"}))
public class BFoxCloudCallbackHandler
    extends BFoxCallbackHandler {

  @Override
  public String getUsername()  {
    return null;
  }

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    FoxMessage/*nullable*/ login = null;
    for (Callback callback : callbacks) {
      if (callback instanceof CloudCallback) {
        try {
          if (login == null) {
            login = getLogin();
          }
          this.token = login.getString("token", null);

          /*
           * Set the retrieved jwt to the callback so that other components here can use the jwt without
           * having to submit a new one to the callback.
           */
          ((CloudCallback)callback).setJwt(token);
          ((CloudCallback)callback).setAppId("NCS-FoxC");
        } catch (Exception e) {
          AuthenticationUtil.debug(Level.SEVERE, "Could not acquire token", e);
          throw new IOException("Could not acquire token.");
        }
      } else {
        throw new UnsupportedCallbackException(callback,
            "Callback " + callback.getClass().getName() + " is not supported.");
      }
    }
  }

  private FoxMessage getLogin() throws Exception {
    session.setState("FoxFederatedIdentityCallbackHandler receive login");
    return session.receiveTuning("login");
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  String token = null;

  @Override
  @Generated
  public Type getType() {
    return TYPE;
  }
  @Generated
  public static final Type TYPE = Sys.loadType(BFoxCloudCallbackHandler.class);
}
