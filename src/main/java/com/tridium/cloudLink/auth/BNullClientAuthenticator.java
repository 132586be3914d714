package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Null client authenticator to be used when no actual authenticator is appropriate.
 *
 */
@NiagaraType
public class BNullClientAuthenticator
  extends BAbstractClientAuthenticator
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BNullClientAuthenticator.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  /* ----------------------------------------------------------------
   * ----------------------------------------------------------------
   * Override Methods
   * ----------------------------------------------------------------
   * ---------------------------------------------------------------- */
  
  /**
   * Always returns {@code null}.
   * @return Always returns {@code null}.
   */
  @Override
  public String getSystemId()
  {
    return null;
  }

  /**
   * Does nothing.
   */
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
  }

  /**
   * Always returns {@code null}.
   * @return Always returns {@code null}.
   */
  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return null;
  }

  /**
   * Always returns {@code false} for the null client authenticator.
   * @return Always returns {@code false} for the null client authenticator.
   */
  @Override
  public boolean canAuthenticate()
  {
    return false;
  }

  /**
   * Always returns {@code false} for the null client authenticator.
   * @return Always returns {@code false} for the null client authenticator.
   */
  @Override
  public boolean isRegistered()
  {
    return false;
  }

  /**
   * Returns the singleton service type.
   */
  @Override
  public Type[] getServiceTypes() { return new Type[]{TYPE}; }
}
