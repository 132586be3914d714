package com.tridium.cloudLink.util;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BStruct value wrapper around a CompletableFuture object.
 */
@NiagaraType
public class BCompletableFutureWrapper extends BStruct
{
  //region Type

  /**
   * @return The {@code Type} instance for this {@code Object}.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCompletableFutureWrapper.class);

  //endregion Type

  private CompletableFuture<?> future;

  //region Factory Methods

  public static BCompletableFutureWrapper make(CompletableFuture<?> f)
  {
    // The future is kept in a plain field, not in a property slot.
    BCompletableFutureWrapper bFuture = new BCompletableFutureWrapper();
    bFuture.setFuture(f);
    return bFuture;
  }

  //endregion Factory Methods

  public void setFuture(CompletableFuture<?> v)
  {
    future = v;
  }

  /**
   * Empty when no future was set or null was passed to setFuture.
   */
  public Optional<CompletableFuture<?>> getFuture()
  {
    return Optional.ofNullable(future);
  }
}
