package com.tridium.cloudLink.util;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Optional hook for supplying configuration for a client authenticator.
 * The default implementation returns null.
 */
@NiagaraType
public interface BIDevConfigurer extends BInterface
{

  default Object configure(BAbstractClientAuthenticator authenticator, Object... configInputs)
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Generated
  Type TYPE = Sys.loadType(BIDevConfigurer.class);
}
