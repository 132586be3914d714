/*
 * Defines a frozen Niagara enum with three AMQP authentication choices: certificate, sas and jwt,
 * at ordinals 0, 1 and 2. Each value is one shared instance. Both make methods look a value up
 * through the range of the certificate instance, and DEFAULT is certificate.
 */
package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents the supported authentication types for AMQP.
 *
 */
@NiagaraEnum (
  range = {
    @Range("certificate"),
    @Range("sas"),
    @Range("jwt")
  }
)
@NiagaraType
public final class BAmqpAuthenticationType
  extends BFrozenEnum
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int CERTIFICATE = 0;
  public static final int SAS = 1;
  public static final int JWT = 2;

  public static final BAmqpAuthenticationType certificate = new BAmqpAuthenticationType(CERTIFICATE);
  public static final BAmqpAuthenticationType sas = new BAmqpAuthenticationType(SAS);
  public static final BAmqpAuthenticationType jwt = new BAmqpAuthenticationType(JWT);

  public static BAmqpAuthenticationType make(int ordinal)
  {
    // Returns one of the shared constants from the enum range instead of building a new instance.
    return (BAmqpAuthenticationType)certificate.getRange().get(ordinal, false);
  }

  public static BAmqpAuthenticationType make(String tag)
  {
    return (BAmqpAuthenticationType)certificate.getRange().get(tag);
  }

  private BAmqpAuthenticationType(int ordinal)
  {
    super(ordinal);
  }

  // BAmqpConfiguration's authenticationType property uses this value as its default, so a new
  // configuration starts with certificate.
  public static final BAmqpAuthenticationType DEFAULT = certificate;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpAuthenticationType.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
