package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This Enum denotes the various registration states of the AuthenticationService.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("unregistered"),
    @Range("registered")
  },
  defaultValue = "unregistered"
)
public final class BFedIdRegistrationState extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Tag ordinal values
  ////////////////////////////////////////////////////////////////

  /** Ordinal for unregistered. */
  @Generated
  public static final int UNREGISTERED = 0;

  /** Ordinal for registered. */
  @Generated
  public static final int REGISTERED = 1;

  ////////////////////////////////////////////////////////////////
  // Tag singletons
  ////////////////////////////////////////////////////////////////

  /** BFedIdRegistrationState.UNREGISTERED enum singleton. */
  @Generated
  public static final BFedIdRegistrationState unregistered = new BFedIdRegistrationState(UNREGISTERED);

  /** BFedIdRegistrationState.REGISTERED enum singleton. */
  @Generated
  public static final BFedIdRegistrationState registered = new BFedIdRegistrationState(REGISTERED);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /** Factory method with ordinal. */
  @Generated
  public static BFedIdRegistrationState make(int ordinal)
  {
    return (BFedIdRegistrationState)unregistered.getRange().get(ordinal, false);
  }

  /** Factory method with tag name. */
  @Generated
  public static BFedIdRegistrationState make(String tag)
  {
    return (BFedIdRegistrationState)unregistered.getRange().get(tag);
  }

  /** Private constructor. */
  @Generated
  private BFedIdRegistrationState(int ordinal)
  {
    super(ordinal);
  }
  
  /** Default. */
  @Generated
  public static final BFedIdRegistrationState DEFAULT = unregistered;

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
  public static final Type TYPE = Sys.loadType(BFedIdRegistrationState.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  /**
   * Convenience method to check if this state
   * is {@code registered}.
   *
   * @return Returns true if this state is {@code registered},
   *   false otherwise.
   */
  public boolean isRegistered()
  {
    return this != unregistered;
  }

}
