package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This Enum denotes the various states of the AuthenticationService.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("unauthenticated"),
    @Range("authenticationPending"),
    @Range("authenticated"),
    @Range("authenticationFailed")
  },
  defaultValue = "unauthenticated"
)
public final class BFedIdAuthenticationState extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Tag ordinal values
  ////////////////////////////////////////////////////////////////

  /** Ordinal for unauthenticated. */
  @Generated
  public static final int UNAUTHENTICATED = 0;

  /** Ordinal for authenticationPending. */
  @Generated
  public static final int AUTHENTICATION_PENDING = 1;

  /** Ordinal for authenticated. */
  @Generated
  public static final int AUTHENTICATED = 2;

  /** Ordinal for authenticationFailed. */
  @Generated
  public static final int AUTHENTICATION_FAILED = 3;

  ////////////////////////////////////////////////////////////////
  // Tag singletons
  ////////////////////////////////////////////////////////////////

  /** BFedIdAuthenticationState.UNAUTHENTICATED enum singleton. */
  @Generated
  public static final BFedIdAuthenticationState unauthenticated = new BFedIdAuthenticationState(UNAUTHENTICATED);

  /** BFedIdAuthenticationState.AUTHENTICATION_PENDING enum singleton. */
  @Generated
  public static final BFedIdAuthenticationState authenticationPending = new BFedIdAuthenticationState(AUTHENTICATION_PENDING);

  /** BFedIdAuthenticationState.AUTHENTICATED enum singleton. */
  @Generated
  public static final BFedIdAuthenticationState authenticated = new BFedIdAuthenticationState(AUTHENTICATED);

  /** BFedIdAuthenticationState.AUTHENTICATION_FAILED enum singleton. */
  @Generated
  public static final BFedIdAuthenticationState authenticationFailed = new BFedIdAuthenticationState(AUTHENTICATION_FAILED);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /** Factory method with ordinal. */
  @Generated
  public static BFedIdAuthenticationState make(int ordinal)
  {
    return (BFedIdAuthenticationState)unauthenticated.getRange().get(ordinal, false);
  }

  /** Factory method with tag name. */
  @Generated
  public static BFedIdAuthenticationState make(String tag)
  {
    return (BFedIdAuthenticationState)unauthenticated.getRange().get(tag);
  }

  /** Private constructor. */
  @Generated
  private BFedIdAuthenticationState(int ordinal)
  {
    super(ordinal);
  }
  
  /** Default. */
  @Generated
  public static final BFedIdAuthenticationState DEFAULT = unauthenticated;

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
  public static final Type TYPE = Sys.loadType(BFedIdAuthenticationState.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  /**
   * Convenience method to check if this state
   * is {@code authenticated}.
   *
   * @return Returns true if this state is {@code authenticated},
   *   false otherwise.
   */
  public boolean isAuthenticated()
  {
    return this == authenticated;
  }

}
