package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.BPointExportPolicy;
import com.tridium.cloudLink.points.BPointExportPolicyContainer;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel for sending points
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_POINT)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "policies",
    type = "BPointExportPolicyContainer",
    defaultValue = "new BPointExportPolicyContainer()",
    flags = 256
  )
})
public class BPointsChannel extends BAbstractClientChannel
{
/*+ ------------BEGIN BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BPointsChannel(3977794607)1.0$ @*/

  //region Property "channelType"

  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Point"), null);

  //endregion Property "channelType"

  //region Property "policies"

  /**
   * Slot for the {@code policies} property.
   * @see #getPolicies
   * @see #setPolicies
   */
  @Generated
  public static final Property policies = newProperty(256, new BPointExportPolicyContainer(), null);

  /**
   * Get the {@code policies} property.
   * @see #policies
   */
  @Generated
  public BPointExportPolicyContainer getPolicies() { return (BPointExportPolicyContainer)get(policies); }

  /**
   * Set the {@code policies} property.
   * @see #policies
   */
  @Generated
  public void setPolicies(BPointExportPolicyContainer v) { set(policies, v, null); }

  //endregion Property "policies"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BPointsChannel.class);

  //endregion Type

/*+ ------------END BAJA AUTO GENERATED CODE-------------- +*/
/*@ $com.tridium.cloudLink.channel.BPointsChannel(3977794607)1.0$ @*/

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  /**
   * Supply the slot-sheet icon.
   */
  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("PointsChannel.icon"));
  }

  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();
    BPointExportPolicyContainer[] containers = (BPointExportPolicyContainer[])getChildren(BPointExportPolicyContainer.class);
    for (BPointExportPolicyContainer container : containers)
    {
      BPointExportPolicy[] policies = (BPointExportPolicy[])container.getChildren(BPointExportPolicy.class);

      for (BPointExportPolicy policy : policies)
        policy.updateStatus();
    }
  }

  /**
   * Send points
   *
   * @param policy the policy from which to send the points.
   */
  public List<CompletableFuture<Boolean>> sendPoints(BPointExportPolicy policy)
  {
    Optional<String> errMsg = checkChannelConfig();
    List<CompletableFuture<Boolean>> rv = new ArrayList<>();

    if (errMsg.isPresent())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      rv.add(future);

      return rv;
    }

    BAbstractTransport transport = getChannelConfig().
      getTransport(ISendPointValuesHandler.getOperationId());

    if (!transport.canSend())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.complete(false);
      rv.add(future);

      return rv;
    }

    // Locate the cloud connection service and msg factory
    BCloudConnectionService cloudConnectionService = getConnectionService().
      orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)cloudConnectionService.
      getMessageHandlerFactory(getPlatformType(), transport.getTransportType()).
      orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    BChannelConfig config = getChannelConfig();
    ISendPointValuesHandler pointValuesHandler = msgFactory.getMessageHandler(ISendPointValuesHandler.class, config);
    while (policy.hasNext())
    {
      BIObject bObject = policy.next();

      if (BCloudConnectionService.isLicensed(bObject))
      {
        if (pointValuesHandler.add(bObject) >= config.getMaxMessageSize(ISendPointValuesHandler.getOperationId()))
          rv.add(sendMessage(pointValuesHandler, transport, false));
      }
      else
      {
        liclog.info(() -> String.format("Unlicensed point %s not added to channel snapshot update", bObject));
      }
    }

    if (pointValuesHandler.hasData())
      rv.add(sendMessage(pointValuesHandler, transport, true));

    return rv;
  }

  /**
   * Send queued cov records
   *
   * @param records the queued cov records.
   */
  @SuppressWarnings("Duplicates")
  public List<CompletableFuture<Boolean>> sendPoints(CovRecord[] records)
  {
    Optional<String> errMsg = checkChannelConfig();
    List<CompletableFuture<Boolean>> rv = new ArrayList<>();

    if (errMsg.isPresent())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      rv.add(future);

      return rv;
    }

    BAbstractTransport transport = getChannelConfig().
      getTransport(ISendPointValuesHandler.getOperationId());

    if (!transport.canSend())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.complete(false);
      rv.add(future);

      return rv;
    }

    // Locate the cloud connection service and msg factory
    BCloudConnectionService cloudConnectionService = getConnectionService().
      orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)cloudConnectionService.
      getMessageHandlerFactory(getPlatformType(), transport.getTransportType()).
      orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    BChannelConfig config = getChannelConfig();
    ISendPointValuesHandler pointValuesHandler = msgFactory.getMessageHandler(ISendPointValuesHandler.class, config);
    for (CovRecord record : records)
    {
      if (BCloudConnectionService.isLicensed(record.getId(), "point.limit"))
      {
        if (pointValuesHandler.add(record) >= config.getMaxMessageSize(ISendPointValuesHandler.getOperationId()))
          rv.add(sendMessage(pointValuesHandler, transport, false));
      }
      else
      {
        liclog.info(() -> String.format("CovRecord for unlicensed id %s not added to channel snapshot update", record.getId()));
      }
    }

    if (pointValuesHandler.hasData())
      rv.add(sendMessage(pointValuesHandler, transport, true));

    return rv;
  }

  /**
   * Send the ISendPointValuesHandler message
   */
  @SuppressWarnings("Duplicates")
  private CompletableFuture<Boolean> sendMessage(ISendPointValuesHandler pointValuesHandler,
    BAbstractTransport transport, boolean isFinal)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(
      pointValuesHandler.toMessage(isFinal),
      pointValuesHandler.getFuture(future),
      transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannelConfig().enqueueMessage(ISendPointValuesHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();

    return future;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Impl
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Helper method to check channel configuration
   */
  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(SEND_POINTS_ERROR);

    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attribute
  ///////////////////////////////////////////////////////////////////////////

  private static final Logger liclog = Logger.getLogger("cloudLink.license");
  private static final Logger licdbg = Logger.getLogger("cloudLink.license.debug");
  private static final String SEND_POINTS_ERROR = "Could not send points";
}
