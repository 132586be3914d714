package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * This is the superclass for Client Channel components. A Client Channel lives within the
 * Cloud Connection Service and holds a channel config selected by its channel type.
 */
@NiagaraType
@NiagaraProperties
(
  {
    @NiagaraProperty
    (
      name = "channelType",
      type = "BString",
      defaultValue = "BString.DEFAULT",
      flags = 1
    ),

    @NiagaraProperty
    (
      name = "channelConfig",
      type = "BChannelConfig",
      defaultValue = "new BNullChannelConfig()"
    )
  }
)
public abstract class BAbstractClientChannel extends BAbstractService
  implements BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   * @see #getChannelType
   * @see #setChannelType
   */
  @Generated
  public static final Property channelType = newProperty(1, BString.DEFAULT, null);
  
  /**
   * Get the {@code channelType} property.
   * @see #channelType
   */
  @Generated
  public String getChannelType() { return getString(channelType); }
  
  /**
   * Set the {@code channelType} property.
   * @see #getChannelType
   */
  @Generated
  public void setChannelType(String v) { setString(channelType, v, null); }

////////////////////////////////////////////////////////////////
// Property "channelConfig"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelConfig} property.
   * @see #getChannelConfig
   * @see #setChannelConfig
   */
  @Generated
  public static final Property channelConfig = newProperty(0, new BNullChannelConfig(), null);
  
  /**
   * Get the {@code channelConfig} property.
   * @see #channelConfig
   */
  @Generated
  public BChannelConfig getChannelConfig() { return (BChannelConfig)get(channelConfig); }
  
  /**
   * Set the {@code channelConfig} property.
   * @see #getChannelConfig
   */
  @Generated
  public void setChannelConfig(BChannelConfig v) { set(channelConfig, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractClientChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // dispatch framework callbacks by their numeric codes
    switch (x)
    {
      case 11:  fwStarted();  break;
      case 2:   fwChanged( (Property) a); break;
      case 12:  fwStopped();  break;
      case 15:  fwServiceStarted(); break;
      case 16:  fwServiceStopped(); break;
      case 13:  fwDescendantsStarted(); break;
      case 14:  fwDescendantsStopped(); break;
    }
    return super.fw(x, a, b, c, d);
  }

  protected void fwStarted()
  {
    checkConfigMigration();
    initializeChannelConfig();
    channelStarted();
  }

  /**
   * Subclass hook for taking action on fwServiceStarted
   */
  protected void fwServiceStarted()
  {
  }

  /**
   * Subclass hook for taking action on fwDescendantsStarted
   */
  protected void fwDescendantsStarted()
  {
  }

  protected void fwChanged(Property p)
  {
    if (!isRunning())
    {
      return;
    }

    if (p.equals(channelType))
    {
      updateChannelConfig();
    }

    channelChanged(p);
  }

  protected void fwStopped()
  {
    cloudConnectionService = null;
  }

  /**
   * Subclass hook for taking action on fwServiceStopped
   */
  protected void fwServiceStopped()
  {
  }

  /**
   * Subclass hook for taking action on fwDescendantsStopped
   */
  protected void fwDescendantsStopped()
  {
  }

  protected void channelStarted()
  {
  }

  protected void channelChanged(Property p)
  {
  }

  private void checkConfigMigration()
  {
    BChannelConfig migrateTo = getChannelConfig().checkMigration();
    if (!getChannelConfig().equals(migrateTo))
    {
      log.fine(() -> String.format("Migrating channel %s config from %s to %s",
        this.getName(), getChannelConfig(), migrateTo));
      setChannelConfig(migrateTo);
    }
  }

  protected void initializeChannelConfig()
  {
    if (getChannelConfig() instanceof BNullChannelConfig)
    {
      getConnectionService()
        .flatMap(srv -> srv.getChannelConfigFactory(getPlatformType()))
        .ifPresent(fac -> setChannelConfig(fac.getChannelConfig(getChannelType())));
      // Clear any pre-existing fault; it is set again below if there is still no config
      clearConfigFault();
    }

    if (getChannelConfig() instanceof BNullChannelConfig)
    {
      setConfigFault(lex.get("channel.noConfig"));
    }
  }

  public void updateChannelConfig()
  {
    Optional<BChannelConfig> newConfig = getConnectionService()
      .flatMap(srv -> srv.getChannelConfigFactory(getPlatformType()))
      .flatMap(fac -> Optional.of(fac.getChannelConfig(getChannelType())));

    newConfig.ifPresent(c ->
    {
      if (c.getClass() != getChannelConfig().getClass())
      {
        setChannelConfig(c);

        if (c instanceof BNullChannelConfig)
        {
          setConfigFault(lex.get("channel.noConfig"));
        }
        else
        {
          clearConfigFault();
        }
      }
      else
      {
        log.config("new channel config is same type as old config, preserving settings.");
      }
    });
  }

  @Override
  public final void updateStatus()
  {
    int newStatus = getStatus().getBits();
    Optional<BCloudConnectionService> cloudConnectionService = getConnectionService();
    BStatus parentStatus = cloudConnectionService.isPresent()
      ? cloudConnectionService.get().getStatus()
      : BStatus.ok;

    if (getEnabled() && !parentStatus.isDisabled())
    {
      newStatus &= ~BStatus.DISABLED;
    }
    else
    {
      newStatus |= BStatus.DISABLED;
    }

    if (fatalFault || configFault || parentStatus.isFault())
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    if (oldStatus == newStatus)
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
    propagateStatus();

    oldStatus = newStatus;
  }

  protected void propagateStatus()
  {
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context context)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BClientChannelsFolder.TYPE, false, context);
  }

  public Optional<BCloudConnectionService> getConnectionService()
  {
    if (cloudConnectionService == null)
    {
      BComplex parent = getParent();

      while ((parent != null) &&
             (!(parent instanceof BCloudConnectionService)))
      {
        parent = parent.getParent();
      }

      cloudConnectionService = (BCloudConnectionService) parent;
    }

    return Optional.ofNullable(cloudConnectionService);
  }

  protected StringBuilder checkChannelConfigCommon(final String channelLogPrefix)
  {
    StringBuilder err = new StringBuilder();

    validateChannelStatus(err, channelLogPrefix);
    validateChannelFaults(err, channelLogPrefix);

    BChannelConfig channelConfig = getChannelConfig();
    channelConfig.validateConfiguration(channelLogPrefix, err);

    return err;
  }

  protected void validateChannelFaults(StringBuilder err,
                                       String channelLogPrefix)
  {
    boolean faultDetected = getStatus().isFault() || isFatalFault();

    if (!faultDetected)
    {
      doLogFaultInfo = true;
    }
    else
    {
      if (doLogFaultInfo)
      {
        log.info(() -> String.format("%s: %s", channelLogPrefix, CHANNEL_FAULT));
      }
      err.append(CHANNEL_FAULT).append(';');
      doLogFaultInfo = false;
    }
  }

  private void validateChannelStatus(StringBuilder err, String channelLogPrefix)
  {
    BStatus channelStatus = getStatus();

    if (channelStatus.isDisabled())
    {
      if (doLogDisabledInfo)
      {
        log.info(() -> String.format("%s: %s", channelLogPrefix, CHANNEL_DISABLED));
      }
      err.append(CHANNEL_DISABLED).append(';');
      doLogDisabledInfo = false;
    }
    else
    {
      doLogDisabledInfo = true;
    }
  }

  public String getPlatformType()
  {
    Optional<BCloudConnectionService> optCCS = getConnectionService();

    if (optCCS.isPresent())
    {
      return optCCS.get().getPlatformType();
    }
    else
    {
      return "";
    }
  }

  public final void setConfigFault(String faultCause)
  {
    configFault = true;

    if (fatalFault)
    {
      return;
    }

    setFaultCause(faultCause);
    updateStatus();
  }

  public final void setConfigFatal(String fatalCause)
  {
    fatalFault = true;
    setFaultCause(fatalCause);
    updateStatus();
  }

  public final void clearConfigFault()
  {
    configFault = false;

    if (fatalFault)
    {
      return;
    }

    setFaultCause("");
    updateStatus();
  }

  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AbstractClientChannel.icon"));
  }

  /**
   * Get the logger for this class
   */
  private static final Logger log = Logger.getLogger("cloudLink.channel.base");

  /**
   * Get the lexicon object for this class
   */
  protected static final Lexicon lex = Lexicon.make("cloudLink");

  private static final String CHANNEL_DISABLED = "Channel disabled";
  private static final String CHANNEL_FAULT = "Channel in fault";

  private int oldStatus      = 0;
  private boolean fatalFault;
  private boolean configFault;

  protected boolean doLogDisabledInfo = true;
  protected boolean doLogFaultInfo = true;

  protected BCloudConnectionService cloudConnectionService;
}
