package com.tridium.cloudLink.command;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullCommandContainer extends BCommandContainer {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BNullCommandContainer.class);

   // A commandContainer that does nothing.
  public BNullCommandContainer() {
    super();
  }

  @Override
  public void setupRoutes() {
    // Intentionally blank...
  }

  @Override
  public Set<String> getCommandIds() { return Collections.emptySet(); }

  @Override
  public CompletableFuture<Boolean> sendEnqueueResponse(CommandRequest request, int status) {
    log.info("sendEnqueueResponse called on NullCommandContainer " + request.getMessageId());

    CompletableFuture<Boolean> CompletableFuture = new CompletableFuture<>();
    CompletableFuture.complete(false);
    return CompletableFuture;
  }

  @Override
  public CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int statusCode) {
    CompletableFuture<Boolean> CompletableFuture = new CompletableFuture<>();
    log.info("sendStatusEvent called on NullCommandContainer " + request.getMessageId());

    CompletableFuture.complete(false);
    return CompletableFuture;
  }
}
