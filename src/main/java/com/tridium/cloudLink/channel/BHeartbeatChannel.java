package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.heartbeat.BHeartbeatPolicy;
import com.tridium.cloudLink.heartbeat.BHeartbeatPolicyContainer;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.SendHeartbeatResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHeartbeatChannel
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type="BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HEARTBEAT)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "frequency",
    type = "BRelTime",
    defaultValue = "BRelTime.make(300000L)",
    flags = 7,
    facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeMinutes(1440))")
  ),
  @NiagaraProperty(
    name = "timeoutThreshold",
    type = "int",
    defaultValue = "3",
    flags = 7,
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "policies",
    type = "BHeartbeatPolicyContainer",
    defaultValue = "new BHeartbeatPolicyContainer()"
  )
})
public class BHeartbeatChannel extends BAbstractClientChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.make("Heartbeat"),null);

////////////////////////////////////////////////////////////////
// Property "frequency"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code frequency} property.
   * @see #getFrequency
   * @see #setFrequency
   */
  @Generated
  public static final Property frequency = newProperty(7, BRelTime.make(300000L),BFacets.make("min",BRelTime.makeMinutes(1),"max",BRelTime.makeMinutes(1440)));
  
  /** 
   * Get the {@code frequency} property.
   * @see #frequency
   */
  @Generated
  public BRelTime getFrequency() { return (BRelTime)get(frequency); }
  
  /** 
   * Set the {@code frequency} property.
   * @see #frequency
   */
  @Generated
  public void setFrequency(BRelTime v) { set(frequency, v, null); }

////////////////////////////////////////////////////////////////
// Property "timeoutThreshold"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeoutThreshold} property.
   * @see #getTimeoutThreshold
   * @see #setTimeoutThreshold
   */
  @Generated
  public static final Property timeoutThreshold = newProperty(7, 3,BFacets.make("min",1));
  
  /** 
   * Get the {@code timeoutThreshold} property.
   * @see #timeoutThreshold
   */
  @Generated
  public int getTimeoutThreshold() { return getInt(timeoutThreshold); }
  
  /** 
   * Set the {@code timeoutThreshold} property.
   * @see #timeoutThreshold
   */
  @Generated
  public void setTimeoutThreshold(int v) { setInt(timeoutThreshold, v, null); }

////////////////////////////////////////////////////////////////
// Property "policies"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code policies} property.
   * @see #getPolicies
   * @see #setPolicies
   */
  @Generated
  public static final Property policies = newProperty(0, new BHeartbeatPolicyContainer(),null);
  
  /** 
   * Get the {@code policies} property.
   * @see #policies
   */
  @Generated
  public BHeartbeatPolicyContainer getPolicies() { return (BHeartbeatPolicyContainer)get(policies); }
  
  /** 
   * Set the {@code policies} property.
   * @see #policies
   */
  @Generated
  public void setPolicies(BHeartbeatPolicyContainer v) { set(policies, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHeartbeatChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  /**
   * Service type
   */
  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }
  
  /*
  *******************************************************************************
  *** General methods
  *******************************************************************************
  */


  public CompletableFuture<SendHeartbeatResult> heartbeat(BHeartbeatPolicy policy)
  {
    String operationId = policy.getOperationId();
    boolean registered = getChannelConfig()
        .getAuthenticator(operationId).isRegistered(); 
    
    if (!registered)
    {
      return CompletableFuture.completedFuture(FAILED_HEARTBEAT);
    }
    
    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      CompletableFuture<SendHeartbeatResult> rv = new CompletableFuture<>();
      rv.completeExceptionally(new IllegalStateException(errMsg.get()));
      return rv;
    }
    
    BAbstractTransport transport = getChannelConfig()
        .getTransport(operationId);

    if (!transport.canSend())
    {
      CompletableFuture<SendHeartbeatResult> rv = new CompletableFuture<>();
      rv.complete(FAILED_HEARTBEAT);
      log.warning("Heartbeat message not sent because transport cannot send messages");
      return rv;
    }
    
    BAbstractCloudLinkHandlerFactory msgFactory = 
        getConnectionService()
          .map(s -> (BCloudConnectionService)s)
          .map(cs -> cs.getMessageHandlerFactory(getPlatformType(), transport.getTransportType()))
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    BChannelConfig config = getChannelConfig();
    ISendHeartbeatHandler heartbeatHandler = policy.getMessageHandler(msgFactory,
        config);

    heartbeatHandler.add(policy.getPayloadProperties());
    
    CompletableFuture<SendHeartbeatResult> rv = sendMessage(heartbeatHandler,
        transport,
        policy);
    
    return rv;
  }

  private CompletableFuture<SendHeartbeatResult> sendMessage(
      ISendHeartbeatHandler messageHandler,
      BAbstractTransport transport,
      BHeartbeatPolicy policy)
  {
    CompletableFuture<SendHeartbeatResult> responseFuture = new CompletableFuture<>();
    
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(true),
                                                            messageHandler.getFuture(responseFuture),
                                                            transport.getMessageRetries());
    
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannelConfig().enqueueMessage(policy.getOperationId(), wrapper);
      return null;
    });
    transport.notifyPending();
    
    return responseFuture;
  }
	
  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();
    BHeartbeatPolicyContainer[] containers = getChildren(BHeartbeatPolicyContainer.class);
    for (BHeartbeatPolicyContainer container : containers)
    {
      BHeartbeatPolicy[] heartbeatPolicies = container.getChildren(BHeartbeatPolicy.class);
      
      for (BHeartbeatPolicy heartbeatPolicy : heartbeatPolicies)
      {
        heartbeatPolicy.updateStatus(); // propagate status to each policy
      }
    }
  }
  
  private Optional<String> checkChannelConfig() 
  {
    StringBuilder err = checkChannelConfigCommon(HEARTBEAT_ERROR);
    
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }
  
  @Override
	public BIcon getIcon()
	{
		return BIcon.make(lex.getText("HeartbeatChannel.icon"));
	}

  /*
  *******************************************************************************
  *** Fields
  *******************************************************************************
  */ 

	private static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");
	
  private static final String HEARTBEAT_ERROR = "Could not send heartbeat";
  
  private static final SendHeartbeatResult FAILED_HEARTBEAT = new SendHeartbeatResult()
  {
    @Override
    public boolean isSuccess() { return false; }
    @Override
    public Object getResult() { return null; }
  };

}
