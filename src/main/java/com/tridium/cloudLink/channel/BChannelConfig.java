package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.ICloudIdProvider;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.NoSuchElementException;
import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Cloud channel configuration abstraction for common services & options used across various APIs.
 * <p>
 * This component provides the most common services and configuration options used across various communication channel types.
 */
@NiagaraType
@SuppressWarnings("PMD.VariableNamingConventions")
public abstract class BChannelConfig extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BChannelConfig.class);

/* ------------ End Baja Auto Generated Code ------------- */


  protected BChannelConfig()
  {
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAbstractClientChannel;
  }

  /**
   * Perform a full validation check on the configuration. A detailed error message should be appended to the incoming error string builder.
   *
   * @param operationId  operation id
   * @param errorMessage appendable error string
   */

  public abstract void validateConfiguration(String operationId, StringBuilder errorMessage);

  /**
   * Check for a schema migration and create an appropriate component to handle the new behavior.
   * <p>
   * The default implementation is the 'pass-through' - it does not perform migration check.
   */

  protected BChannelConfig checkMigration()
  {
    return this;
  }

  /**
   * Channel platform type.
   */
  public abstract String getPlatformType();

  /**
   * Selected for a given operation transport component.
   *
   * @param operationId defined operation id
   */

  public abstract BAbstractTransport getTransport(String operationId);

  /**
   * Selected for a given operation authenticator component.
   *
   * @param operationId defined operation id
   */

  public abstract BAbstractClientAuthenticator getAuthenticator(String operationId);

  /**
   * Selected for a given operation max message size definition
   *
   * @param operationId defined operation id
   */

  public abstract int getMaxMessageSize(String operationId);

  /**
   * Enqueue a message.
   *
   * @param operationId defined operation id
   * @param msgWrapper  an embedded message wrapper.
   */

  public abstract void enqueueMessage(String operationId, MessageWrapper<IMessage> msgWrapper);

  /**
   * Enqueue a message and wait for space if queue is full.  This is a blocking call.
   *
   * @param operationId defined operation id
   * @param msgWrapper  an embedded message wrapper.
   */

  public abstract void blockingEnqueueMessage(String operationId, MessageWrapper<IMessage> msgWrapper);

  /**
   * Find out if a given operation is supported by a specific implementation of a configuration.
   *
   * @param operationId defined operation id
   */

  public abstract boolean isOperationSupported(String operationId);

  /**
   * Find out if a queue associated with given operationId is full.
   *
   * @param operationId operation id. can be null
   */

  public abstract boolean isQueueFull(String operationId);

  /**
   * Find out if a queue associated with given operation is empty.
   *
   * @param operationId operation id. can be null
   */

  public abstract boolean isQueueEmpty(String operationId);


  public Optional<BAbstractClientChannel> getChannel()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BAbstractClientChannel)
      {
        return Optional.of((BAbstractClientChannel)parent);
      }
    }

    return Optional.empty();
  }

  public Optional<ICloudIdProvider> getCloudIdProvider()
  {
    try
    {
      BAbstractClientChannel myChannel = getChannel().get();
      BCloudConnectionService ccs = myChannel.getConnectionService().get();
      BCloudIdManager idManager = ccs.getCloudIdManager();
      return Optional.ofNullable(idManager.getCloudIdProvider());
    }
    catch(NoSuchElementException nsee)
    {
      // no channel or connection service available
    }

    return Optional.empty();
  }
}
