package com.tridium.cloudLink.security;

import com.tridium.authn.BCallbackHandler;
import com.tridium.cloudLink.command.CommandRequest;

import java.io.IOException;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * BCloudCallbackHandler is responsible for populating
 * the CloudCallback with required influx variables,
 * like appId, deviceId, messageId and auth data, such
 * as jwt.
 */

@NiagaraType(
  agent = @AgentOn(
    types = { "cloudLink:CloudAuthenticationScheme" }
  )
)
public class BCloudCallbackHandler
  extends BCallbackHandler
{
  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudCallbackHandler.class);

  //endregion Type

  //region Initialization

  public void init(CommandRequest request, String deviceId)
  {
    this.commandRequest = request;
    this.deviceId = deviceId;
  }

  //endregion Initialization

  //region CallbackHandler implementation

  @Override
  public void handle(
    Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (!(callback instanceof CloudCallback))
        throw new UnsupportedCallbackException(callback, "Callback " + callback.getClass().getName() + " is not supported.");

      if(commandRequest != null)
      {
        String appId = commandRequest.getCaller();
        Object auth = commandRequest.getAuth();
        if(auth != null && !(auth instanceof String))
          throw new IOException("Wrong type for auth. Expected String but found " + auth.getClass());

        ((CloudCallback)callback).setAppId(appId);
        ((CloudCallback)callback).setJwt((String)auth);
      }

      ((CloudCallback)callback).setDeviceId(deviceId);

      if(commandRequest != null)
        ((CloudCallback)callback).setMessageId(commandRequest.getMessageId());
    }
  }

  //endregion CallbackHandler implementation

  //region Private members

  private CommandRequest commandRequest;
  private String deviceId;

  //endregion Private members
}
