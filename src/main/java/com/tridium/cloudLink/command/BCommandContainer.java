package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BCommandsChannel;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;

@NiagaraType
public abstract class BCommandContainer extends BComponent implements BIRestrictedComponent
{
  public final boolean isParentLegal(BComponent c)
  {
    return c instanceof BCommandsChannel;
  }

  protected BCommandsChannel getChannel()
  {
    BComplex parent = this.getParent();
    while (!(parent == null || parent instanceof BCommandsChannel)) parent = parent.getParent();
    return (BCommandsChannel)parent;
  }

  /** Sets up route handlers for each command. */
  public abstract void setupRoutes();

  public abstract Set<String> getCommandIds();
  public abstract CompletableFuture<Boolean> sendEnqueueResponse(CommandRequest parsedCommand, int statusCode);
  public abstract CompletableFuture<Boolean> sendStatusEvent(CommandRequest parsedCommand, int statusCode);

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCommandsChannel.TYPE, true, cx);
  }

  protected static final Logger log = Logger.getLogger("cloudLink.channel.command");

//region Generated Code

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCommandContainer.class);
//endregion Generated Code

}
