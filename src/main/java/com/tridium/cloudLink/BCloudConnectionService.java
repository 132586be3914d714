package com.tridium.cloudLink;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.audit.BCloudAuditHistorySource;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.tag.BAncestorHasTag;
import com.tridium.cloudLink.tag.BWritablePriorityLevelsTag;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;
import com.tridium.cloudLink.util.BSMAExpirationMonitor;
import com.tridium.cloudLink.util.ICCSReady;
import com.tridium.cloudLink.util.LicenseLimit;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.tagdictionary.TagRule;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * This top-level service manages the {@link BAbstractTransport}s, {@link BAbstractClientChannel}s, and
 * {@link BAbstractClientAuthenticator}s.
 * <p>
 * Registers itself as an extension point for various concrete implementations of
 * {@link BAbstractCloudLinkHandlerFactory}.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "platformType", type = "BString", defaultValue = "BString.DEFAULT", flags = 5),
  @NiagaraProperty(name = "SMAExpirationMonitor", type = "BSMAExpirationMonitor", defaultValue = "new BSMAExpirationMonitor()"),
  @NiagaraProperty(name = "cloudIdManager", type = "BCloudIdManager", defaultValue = "new BCloudIdManager()"),
  @NiagaraProperty(name = "cloudAuditHistorySource", type = "BCloudAuditHistorySource", defaultValue = "new BCloudAuditHistorySource()"),
  @NiagaraProperty(name = "authenticators", type = "BClientAuthenticatorsFolder", defaultValue = "new BClientAuthenticatorsFolder()", flags = 256),
  @NiagaraProperty(name = "transports", type = "BTransportsFolder", defaultValue = "new BTransportsFolder()", flags = 256),
  @NiagaraProperty(name = "channels", type = "BClientChannelsFolder", defaultValue = "new BClientChannelsFolder()", flags = 256),
  @NiagaraProperty(name = "moduleVersion", type = "BString", defaultValue = "Unknown", flags = 1)
})
public final class BCloudConnectionService extends BAbstractService
  implements BIRestrictedComponent, LicenseLimit
{

/*- Properties -*/
  /**
  The property indicates which Niagara Cloud service is being targeted. 
   
  Determines what message handlers are applicable for the service.
  Must be defined when the module is first installed and then cannot be modified after that. 
  */
  public String getPlatformType() {
    return getString(platformType);
  }
  public void setPlatformType(String v) { setString(platformType, v, null); }
  public static final Property platformType = newProperty(5, BString.DEFAULT, null);

  /**
   * Monitors SMA expiration.
   */
  public BSMAExpirationMonitor getSMAExpirationMonitor() { return (BSMAExpirationMonitor) get(SMAExpirationMonitor); }
  public void setSMAExpirationMonitor(BSMAExpirationMonitor v) { set(SMAExpirationMonitor, v, null); }
  public static final Property SMAExpirationMonitor = newProperty(0, new BSMAExpirationMonitor(), null);


  /**
   * Manages cloudId values.
   */
  public BCloudIdManager getCloudIdManager() { return (BCloudIdManager) get(cloudIdManager); }
  public void setCloudIdManager(BCloudIdManager v) { set(cloudIdManager, v, null); }
  public static final Property cloudIdManager = newProperty(0, new BCloudIdManager(), null);


  /**
   * Supports audit history for CloudLink.
   */
  public BCloudAuditHistorySource getCloudAuditHistorySource() { 
    return (BCloudAuditHistorySource) get(cloudAuditHistorySource); 
  }
  public void setCloudAuditHistorySource(BCloudAuditHistorySource v) { 
    set(cloudAuditHistorySource, v, null); 
  }
  public static final Property cloudAuditHistorySource = newProperty(0, new BCloudAuditHistorySource(), null);


  /**
   * This folder holds all the authenticators.
   */
  public BClientAuthenticatorsFolder getAuthenticators() { 
    return (BClientAuthenticatorsFolder) get(authenticators); 
  }
  public void setAuthenticators(BClientAuthenticatorsFolder v) { 
    set(authenticators, v, null); 
  }
  public static final Property authenticators = newProperty(256, new BClientAuthenticatorsFolder(), null);


  /**
   * This folder holds all the transports.
   */
  public BTransportsFolder getTransports() { return (BTransportsFolder) get(transports); }
  public void setTransports(BTransportsFolder v) { set(transports, v, null); }
  public static final Property transports = newProperty(256, new BTransportsFolder(), null);


  /**
   * This folder holds all the channels.
   */
  public BClientChannelsFolder getChannels() { return (BClientChannelsFolder) get(channels); }
  public void setChannels(BClientChannelsFolder v) { set(channels, v, null); }
  public static final Property channels = newProperty(256, new BClientChannelsFolder(), null);

  /**
   * Property to store the current vendor version of the CloudLink module.
   */
  public String getModuleVersion() { return getString(moduleVersion); }
  public void setModuleVersion(String v) { setString(moduleVersion, v, null); }
  public static final Property moduleVersion = newProperty(1, "Unknown", null);


/*- Class Methods -*/
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudConnectionService.class);

  @Override
  public Type[] getServiceTypes() {
    return new Type[]{ TYPE };
  }

  @Override
  public Feature getLicenseFeature() {
    try {
      return Sys.getLicenseManager().getFeature("tridium", "cloudLink");
    } catch (LicenseException licexc) {
      liclog.info("Standard Cloud Connection Service license not found; checking for connection only capability");
      try {
        return Sys.getLicenseManager().getFeature("tridium", "cloudLinkConnect");
      } catch (LicenseException licexc2) {
        liclog.info("Connect Only Cloud Connection Service capability not licensed!");
        throw licexc;
      }
    }
  }

/*- Methods -*/

  @Override
  public void serviceStarted() throws Exception {
    super.serviceStarted();
    if (isFatalFault()) return;

    String versionMismatchMessage = CloudLinkUtils.checkVersionMatch();
    if (!versionMismatchMessage.isEmpty()) {
      configFatal(versionMismatchMessage);
      return;
    }

    // Ask the NiagaraNetwork, if present, to persist fetched tags.
    try {
      Type type = Sys.getType(NIAGARA_NETWORK_TYPE);
      BComponent niagaraNetwork = Sys.getService(type);
      niagaraNetwork.set("persistFetchedTags", BBoolean.TRUE);
    } catch (ModuleException | TypeException | ServiceNotFoundException e) {
      log.fine("Unable to locate NiagaraNetwork to set persist fetched tags");
    }

    initializeTagDictionary();
    checkMigration();
  }

  /**
   * Updates the CloudConnectionService platform type to NCS instead of Forge due to presence of a FedIdAuth.
   */
  private void checkMigration() {
    if ("Forge".equals(getPlatformType()) && getAuthenticators().getAuthenticator("FederatedIdentity") != null) {
      log.finest("Updating CloudConnectionService platform type from Forge to NCS due to presence of FedIdAuth");
      setPlatformType("NCS");
    }
  }

  /**
   * Installs the Niagara Cloud tag dictionary if it is missing.
   * If the installed dictionary's version differs from the expected one, the dictionary is replaced,
   * carrying over the writable levels and max write duration settings.
   * EBI tag rules are added when the ebiConnector module is loaded.
   */
  public static void initializeTagDictionary()
  {
    log.fine("Checking for Niagara Cloud Tag Dictionary...");
    BSmartTagDictionary ncTagDict;
    
    try {
      ncTagDict = CloudLinkTagUtil.getOrAddTagDictionary(NC_TAG_DICT_ID, TAG_DICT_CLOUD_URL);
      
      Version moduleVersion = new Version(TAG_DICT_SMART_CLOUD_URI_VER);
      Version oldVersion;
      // An unreadable version is treated as no version.
      try { oldVersion = new Version(ncTagDict.getVersion()); } 
      catch (IllegalArgumentException ignored) { oldVersion = Version.NULL; }

      if (moduleVersion.compareTo(oldVersion) != 0) {
        // Remember user settings before replacing the dictionary
        BValue value = ncTagDict.getTagRules().get("Writable$20Point$20Tags");
        Map<String, Object> configItems = new HashMap<>();
        if (value instanceof TagRule) {
          TagRule writableRule = (TagRule) value;
          writableRule.getTag(Id.newId(NC_TAG_DICT_ID, "writableLevels")).ifPresent(t -> {
            if (t instanceof BWritablePriorityLevelsTag) {
              BWritablePriorityLevelsTag tag = (BWritablePriorityLevelsTag)t;
              configItems.put("excluded", tag.getExcluded());
              configItems.put("strict", tag.getStrict());
            }
          });
        }
        
        value = ncTagDict.getTagRules().get("Ancestor$20Max$20Write$20Duration$20Tags");
        if (value instanceof TagRule) {
          TagRule writableRule = (TagRule) value;
          writableRule.getTag(Id.newId(NC_TAG_DICT_ID, "maxWriteDuration")).ifPresent(t -> {
            if (t instanceof BAncestorHasTag) {
              BAncestorHasTag tag = (BAncestorHasTag) t;
              configItems.put("maxWriteDurationEnabled", tag.getHasDefault());
              configItems.put("maxWriteDuration", tag.getDefaultTagValue());
            }
          });
        }
  
        // replace the old dictionary
        BTagDictionaryService tagDictionaryService
          = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
        tagDictionaryService.remove(ncTagDict.getPropertyInParent());
        ncTagDict = CloudLinkTagUtil.addTagDictionary(NC_TAG_DICT_ID, TAG_DICT_CLOUD_URL);
        
        if (!configItems.isEmpty()) {
          value = ncTagDict.getTagRules().get("Writable$20Point$20Tags");
          if (value instanceof TagRule) {
            TagRule writableRule = (TagRule) value;
            writableRule.getTag(Id.newId(NC_TAG_DICT_ID, "writableLevels"))
              .ifPresent(t -> {
                if (t instanceof BWritablePriorityLevelsTag) {
                  BWritablePriorityLevelsTag tag = (BWritablePriorityLevelsTag)t;
                  tag.setExcluded((String) configItems.get("excluded"));
                  tag.setStrict((Boolean) configItems.get("strict"));
                }
              });
          }
          
          value = ncTagDict.getTagRules().get("Ancestor$20Max$20Write$20Duration$20Tags");
          if (value instanceof TagRule) {
            TagRule writableRule = (TagRule) value;
            writableRule.getTag(Id.newId(NC_TAG_DICT_ID, "maxWriteDuration"))
              .ifPresent(t -> {
                if (t instanceof BAncestorHasTag) {
                  BAncestorHasTag tag = (BAncestorHasTag) t;
                  tag.setHasDefault((Boolean) configItems.get("maxWriteDurationEnabled"));
                  tag.setDefaultTagValue((BValue) configItems.get("maxWriteDuration"));
                }
              });
          }
        }
      }
    } catch (Exception ex) {
      log.log(Level.SEVERE, TAG_DICTIONARY_INSTALL_FAILED, 
        log.isLoggable(Level.FINE)? ex : null);
      // unable to install nor update tag dictionary. cannot move forward to install the ebi tags
      return;
    }
    
    if (CloudLinkUtils.isModuleLoaded(EBI_CONNECTOR))
    {
      addEbiTagRulesToTagDictionary(ncTagDict);
    }
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    registerConfigFactories();
    isReady = true;
    for (ICCSReady callback : startupCallbacks) {
      callback.onCCSReady();
    }
  }

  @Override
  public void descendantsStopped() throws Exception
  {
    super.descendantsStopped();
    unregisterHandlerFactories();
    unregisterConfigFactories();
  }

  @Override
  public void started()
  {
    // Remember the platform type so later changes can be detected, and record the module version.
    platformTypeBackup = getPlatformType();
    setModuleVersion(TYPE.getVendorVersion().toString());
  }

  @Override
  public void changed(Property property, Context context)
  {
    if (!isRunning()) { return; }

    super.changed(property, context);
    if (property.equals(platformType)) {
      String newPlatformType = getPlatformType();

      if (platformTypeBackup.isEmpty()) {
        platformTypeBackup = newPlatformType;

        // Channel config and inbound messaging behaviour may depend upon platform type. Reconfigure in case platformType changed.
        for (BAbstractClientChannel channel : getChannels().getChannels()) {
          channel.updateChannelConfig();
        }
        for (BAbstractTransport transport : getTransports().getTransports()) {
          if (transport instanceof BAbstractConnectedTransport) {
            ((BAbstractConnectedTransport) transport).setupInboundMessaging();
          }
        }
      } else if (!platformTypeBackup.equals(newPlatformType)) {
        // Do not allow live platform type changes while the service is running.
        log.info(String.format("`CloudConnectionService` slot `platformType` may not be changed after being set. " +
          "Reverting `platformType` back to \"%s\" from \"%s\".", platformTypeBackup, newPlatformType));
        setPlatformType(platformTypeBackup);
      }
    }
  }

  @Override
  public void updateStatus() {
    super.updateStatus();
    getCloudIdManager().updateStatus();
    for (BAbstractClientAuthenticator authenticator : getAuthenticators().getAuthenticators()) {
      authenticator.updateStatus();
    }
    for (BAbstractTransport transport : getTransports().getTransports()) {
      transport.updateStatus();
    }
    for (BAbstractClientChannel channel : getChannels().getChannels()) {
      channel.updateStatus();
    }
  }

  @Override
  public String getDisplayName(Slot slot, Context cx) {
    if (slot.equals(SMAExpirationMonitor)) {
      return lex.getText("smaExpirationMonitorDisplayName");
    }
    return super.getDisplayName(slot, cx);
  }

  @Override
  public BIcon getIcon() { return BIcon.make(lex.getText("CloudConnectionService.icon")); }

  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId) {
    return getAuthenticators().getAuthenticator(authenticatorId);
  }

  public BAbstractTransport getTransport(String transportType, String authenticatorId) {
    return getTransports().getTransport(transportType, authenticatorId);
  }
  
  public BAbstractClientChannel getChannel(String channelType) { return getChannels().getChannel(channelType); }

  /**
   * Gets the {@link BAbstractCloudLinkHandlerFactory} corresponding to the given platform and transport types.
   *
   * @param platform platform type
   * @param transport transport type
   * @return handler factory, or empty if none exists for the given types
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String platform, String transport) {
    try {
      // Populate the map on demand if it is still empty.
      if (msgFactoryMap.isEmpty()) {
        registerHandlerFactories();
      }
      String factoryConfig = BAbstractCloudLinkHandlerFactory.getKey(platform, transport);
      BAbstractCloudLinkHandlerFactory factory = msgFactoryMap.get(factoryConfig);
      log.finer("Returning message handler factory " + factory + " for configuration " + factoryConfig);
      return Optional.ofNullable(factory);
    } catch (Exception ex) {
      log.log(Level.WARNING, 
        String.format("Cannot create message handler factory for platform %s, transport %s", platform,
          transport), log.isLoggable(Level.FINE) ? ex : null);
    }
    return Optional.empty();
  }

  /**
   * @param transport transport type
   * @return handler factory for the current <code>platformType</code>, or empty if none exists
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String transport) {
    return getMessageHandlerFactory(getPlatformType(), transport);
  }

  /**
   * Gets the {@link BAbstractChannelConfigFactory} for the given platform type.
   * {@link BNullChannelConfigFactory#INSTANCE} is returned if no entry exists for the given platform type.
   *
   * @param platform platform type
   * @return channel config factory for the given platform, or the {@link BNullChannelConfigFactory} if none exists for the
   * platform. Empty if there was an exception thrown creating the factory.
   */
  public Optional<BAbstractChannelConfigFactory> getChannelConfigFactory(String platform) {
    try {
      // Populate the map on demand if it is still empty.
      if (configFactoryMap.isEmpty()) {
        registerConfigFactories();
      }
      BAbstractChannelConfigFactory factory;
      factory = configFactoryMap.getOrDefault(platform, BNullChannelConfigFactory.INSTANCE);
      log.finer("Returning channel config factory " + factory + " for configuration " + platform);
      return Optional.of(factory);
    } catch (Exception ex) {
      log.log(Level.WARNING, String.format("Cannot generate channel config factory for platform %s", platform),
        log.isLoggable(Level.FINE) ? ex : null);
    }
    return Optional.empty();
  }

  /**
   * Searches for a file uploader corresponding to the current platform type and the given channel.
   *
   * @param channel channel enclosing the file uploader
   * @return file uploader, or an empty optional if no file uploader could be resolved
   */
  public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel) {
    if (fileUploadManagerMap.isEmpty()) {
      registerFileUploadManagers();
    }
    BAbstractFileUploadManager manager = fileUploadManagerMap.get(getPlatformType());
    if (manager == null) {
      return Optional.empty();
    }
    return manager.getFileUploader(channel);
  }

  public void registerForConnectionServiceReady(ICCSReady callback) {
    startupCallbacks.add(callback);
    if (isReady) {
      callback.onCCSReady();
    }
  }

  /**
   * Implementation for {@link BIRestrictedComponent}: the parent must be the service container
   * and the context must be a super user.
   */
  public void checkParentForRestrictedComponent(BComponent parent, Context cx) {
    BIRestrictedComponent.checkParentIsServiceContainer(parent, this);
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
  }

  /**
   * Checks whether the entity is currently licensed under the license key for its kind.
   */
  public static boolean isLicensed(Object o) {
    if (o instanceof BIEntity) {
      BIEntity e = (BIEntity) o;
      String licenseKey = getLicenseKey(e);
      CcsLicenseLimit lim = ccsLimits.get(licenseKey);
      if (lim != null && lim.limit == Integer.MAX_VALUE) return true; // auto-return licensed

      // Licensed only when the entity's cloudId is in the table for its license key.
      return TagUtil.getCloudId(e)
        .filter(id -> getLicenseTable(licenseKey).contains(id.toString()))
        .isPresent();
    }
      return false;
    }

  public static boolean isLicensed(String cloudId, String key) {
    CcsLicenseLimit lim = ccsLimits.get(key);
    if (lim != null && lim.limit == Integer.MAX_VALUE) return true; // auto-return licensed
    return getLicenseTable(key).contains(cloudId);
  }

  @Override
  public Object fw(int code, Object keyObj, Object id, Object altId, Object extra) {
    switch (code) {
      case 11: fwStarted(); break;
      case 501:
        return checkLimitForCompAndCloudId(keyObj, (String) id, (String) altId);
      default: break;
    }
    return super.fw(code, keyObj, id, altId, extra);
  }

  private void fwStarted() {
    try {
      Feature feature = getLicenseFeature();
      if (feature == null) return;
      feature.check();

      // A feature without "platforms" is a legacy license.
      String platforms = feature.get("platforms");
      if (platforms == null) {
        feature = new LegacyCloudLinkFeature(feature);
      }

      List<String> platformList = Arrays.asList(feature.get("platforms", DEFAULT_PLATFORM_TYPE).split(" "));
      String platformType = getPlatformType();

      // Compare full string
      if (platformType.isEmpty()) {
        throw new LicenseException(lex.get("license.emptyPlatformType", "Empty platformType in Cloud Connection Service"));
      } else if (!platformList.contains(platformType)) {
        throw new LicenseException(lex.getText("license.wrongPlatform", new Object[] { platformType }));
      }

      checkLicense(feature);
    } catch (Exception licenseFailure) {
      String msg = lex.getText("license.unlicensed", new Object[]{ toPathString() });
      configFatal(msg);
      log.log(Level.SEVERE, msg, licenseFailure);
    }
    updateStatus();
  }

  private static void checkLicense(Feature f) {
    if (ccsLimitsInitialized.compareAndSet(false, true)) {
      String[] keys = f.list();
      for (String key : keys) {
        if (key.endsWith(".limit")) {
          String val = f.get(key);
          int limit = Integer.MAX_VALUE;
          if (val != null && !"none".equals(TextUtil.toLowerCase(val))) {
            limit = Integer.parseInt(val);
          }
          CcsLicenseLimit lic = new CcsLicenseLimit();
          lic.key = key;
          lic.limit = limit;
          lic.licensedIds = new HashSet<>();
          lic.unlicensed = new HashSet<>();
          ccsLimits.put(key, lic);
        }
      }
    }
  }

  // returns String only if unlicensed
  private static String checkLimitForCompAndCloudId(Object keyObj, String id, String altId) {
    if (ccsLimits == null) return "no license";
    if (keyObj == null) return "no key license object";

    // Confirm there is still room for the cloudId first
    String licenseFault = checkCcsLimit(keyObj, LICENSE_KEY_CLOUDID, id, altId);
    if (licenseFault != null) {
      return "Exceeded maximum allowed cloudIds";
    }

    String key = getLicenseKey(keyObj);
    if (key != null) {
      licenseFault = checkCcsLimit(keyObj, key, id, altId);
      if (licenseFault != null) return licenseFault;
    }
    addLicensedId(key, altId != null && getLicenseTable(LICENSE_KEY_CLOUDID).contains(altId) ? altId : id); // the swapped-in id stands for it
    return null; // licensed
  }

  private static String getLicenseKey(Object obj) {
    if (obj instanceof BControlPoint) return LICENSE_KEY_POINT;
    if (obj instanceof BHistoryId) return LICENSE_KEY_HISTORY;
    if (obj instanceof BDevice) return LICENSE_KEY_DEVICE;
    if (obj instanceof BIAlarmSource) return LICENSE_KEY_ALARM;
    liclog.fine(() -> String.format("Uncategorized object type %s will be applied only against %s: ", obj.getClass(), LICENSE_KEY_CLOUDID));
    return null;
  }

  private static Set<String> getLicenseTable(String key) {
    CcsLicenseLimit lim = ccsLimits.get(key);
    return lim == null ? Collections.emptySet() : lim.licensedIds;
  }

  private static String checkCcsLimit(Object keyObj, String key, String id, String altId) {
    CcsLicenseLimit ccsLimit = ccsLimits.get(key);
    if (ccsLimit == null) return lex.getText("license.unlicensed", new Object[]{ key });
    if (ccsLimit.limit == Integer.MAX_VALUE) return null; // auto-return licensed
    synchronized (ccsLimits) {
      licdbg.fine(() -> String.format("CCS.check4Comp&Id(): key=%s; keyObj=%s; id=%s; altId=%s; ccsLimit=%s", key, keyObj, id, altId, ccsLimit));
      Set<String> table = ccsLimit.licensedIds;
      if (altId != null && table != null && table.contains(altId)) {
        licdbg.fine(() -> String.format("altId found in table for keyObj %s", keyObj));
        return null;
      }
      if (table != null && table.contains(id)) {
        licdbg.fine("CCS.check4Comp&Id(): id already in table");
        if (shouldSwapCloudToTelemetryId(keyObj, id, altId)) {
          table.remove(id);
          table.add(altId);
          licdbg.fine(() -> String.format("Swapped in telemetryId %s for cloudId %s", altId, id));
        }
        return null;
      }
      return ccsLimit.checkSize(id);
    }
  }

  /**
   * Evaluates if the telemetry node is a BHistoryImport whose licensed id is still its cloudId,
   * in which case the telemetryId should take its place in the license table.
   * @param keyObject    the telemetry object
   * @param id           objectId of cloudId
   * @param alternateId  objectId of telemetryId
   * @return             if the alternateId should be swapped in instead of the id
   */
  private static boolean shouldSwapCloudToTelemetryId(Object keyObject, String id, String alternateId) {
    licdbg.fine(() -> String.format("shouldSwap? keyObj=%s; id=%s; alt=%s", keyObject, id, alternateId));
    if (keyObject instanceof BHistoryImport) {
      BComponent keyComp = (BComponent) keyObject;
      if (alternateId != null 
        && !alternateId.isEmpty() 
        && ((BIDataValue) TagUtil.getCloudId(keyComp).orElse(CloudLinkConstants.EMPTY_CLOUD_ID)).toString().equals(id)) {
        licdbg.fine("id is cloudId! swap in telemetryId");
        return true;
      }
    }
    return false; // stick with default case
  }

  /**
   * Should be called only if there is no prior limit problem.
   */
  private static void addLicensedId(String key, String id) {
    synchronized (ccsLimits) {
      CcsLicenseLimit ccsLimit = ccsLimits.get(key);
      if (ccsLimit != null) {
        ccsLimit.licensedIds.add(id);
        licdbg.fine(() -> String.format("%s used is now %s of %s", ccsLimit.key, ccsLimit.licensedIds.size(), ccsLimit.limit));
      }
  
      ccsLimits.get(LICENSE_KEY_CLOUDID).licensedIds.add(id); // always add cloudId
    }
  }

  private static void registerHandlerFactories() {
    try {
      TypeInfo[] factoryInfos = Sys.getRegistry().getConcreteTypes(BAbstractCloudLinkHandlerFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo : factoryInfos) {
        BAbstractCloudLinkHandlerFactory factory =
          (BAbstractCloudLinkHandlerFactory) factoryInfo.getInstance().as(BAbstractCloudLinkHandlerFactory.class);
        String key = factory.getKey();
        if(!msgFactoryMap.containsKey(key)) {
          msgFactoryMap.put(key, factory);
          log.finest("Added handler factory " + factory + " to CloudConnectionService handler factory map with key " + key);
        } else {
          log.warning(() -> String.format("Attempting to add factory with a key that has already been added, " +
            "skipping. Existing %s, new %s", msgFactoryMap.get(key).getClass().getName(), factory.getClass().getName()));
        }
      }
    } catch (Exception ex) {
      log.log(Level.WARNING, "Cannot build cloudLink message handler factory map",
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  private static void unregisterHandlerFactories() {
    msgFactoryMap.clear();
  }

  private static void registerConfigFactories() {
    try {
      TypeInfo[] factoryInfos = Sys.getRegistry().getConcreteTypes(BAbstractChannelConfigFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo : factoryInfos) {
        BAbstractChannelConfigFactory factory =
          (BAbstractChannelConfigFactory) factoryInfo.getInstance().as(BAbstractChannelConfigFactory.class);
        String key = factory.getKey();
        configFactoryMap.put(key, factory);
        log.finest("Added config factory " + factory + " to CloudConnectionService channel config factory map with key " + key);
      }
    } catch (Exception ex) {
      log.log(Level.WARNING, "Cannot build cloudLink channel config factory map",
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  private static void unregisterConfigFactories() {
    configFactoryMap.clear();
  }

  private static void registerFileUploadManagers() {
    try {
      TypeInfo[] managerInfos = Sys.getRegistry().getConcreteTypes(BAbstractFileUploadManager.TYPE.getTypeInfo());
      for (TypeInfo managerInfo : managerInfos) {
        BAbstractFileUploadManager manager =
          (BAbstractFileUploadManager) managerInfo.getInstance().as(BAbstractFileUploadManager.class);
        String platformType = manager.getPlatformType();
        fileUploadManagerMap.put(platformType, manager);
        log.finest("Added file upload manager " + manager + " to CloudConnectionService file upload manager map with key " + platformType);
      }
    } catch (Exception ex) {
      log.log(Level.WARNING, "Cannot build cloudLink file upload manager map",
             log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  private static void addEbiTagRulesToTagDictionary(BSmartTagDictionary tagDictionary)
  {
    if (tagDictionary.getTagRules().get("EBI$20Proxy$20Point$20Tags") == null)
    {
      // add new rule for proxy points that tracks the driver point id as display
      BTagRule rule = CloudLinkTagUtil.makeProxyPointTagRule(
        "ebiConnector:EbiConnectorProxyExt");
      tagDictionary.getTagRules().add("EBI$20Proxy$20Point$20Tags", rule);
      rule.getTagList().add("driverPointId", CloudLinkTagUtil.createTag(".", Arrays.asList("tagName","parameterName")));
    }
    if (tagDictionary.getTagRules().get("EBI$20History$20Import$20Tags") == null)
    {
      // add new rule for history imports that tracks the driver point id as display
      BTagRule rule = CloudLinkTagUtil.makeTagRule(
        "ebiConnector:EbiConnectorStandardHistoryImport");
      tagDictionary.getTagRules().add("EBI$20History$20Import$20Tags", rule);
      rule.getTagList().add("driverPointId", CloudLinkTagUtil.createTag(".", Arrays.asList("tagName","parameterName")));
    }
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Licensing");
    out.prop("limitsInitialized", ccsLimitsInitialized);
    if (ccsLimits != null) {
      out.startTable(true);
      out.trTitle("License Limits", 4);
      out.w("<tr>").th("Feature").th("Used").th("Limit").th("Unlicensed").w("</tr>\n");
      for (CcsLicenseLimit lic : ccsLimits.values()) {
        String limit = lic.limit == Integer.MAX_VALUE ? "none" : String.valueOf(lic.limit);
        out.tr(lic.key, new DecimalFormat("#0.#").format(lic.used()), limit, lic.unlicensed.size());
      }
      out.endTable();
    }
    out.endProps();
    
    super.spy(out);
    out.startProps("BCloudConnectionService");
    out.trTitle("Message Handler Factories", 2);
    for (Map.Entry<String, BAbstractCloudLinkHandlerFactory> entry : msgFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }
    out.trTitle("Channel Config Factories", 2);
    for (Map.Entry<String, BAbstractChannelConfigFactory> entry : configFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }
    out.prop("fatalFault", isFatalFault());
    out.trTitle("CCS Ready Callbacks", 2);
    for (ICCSReady cb : startupCallbacks)
      out.prop(cb instanceof BComplex ? ((BComplex) cb).getName() : "", cb.getClass());
    out.endProps();
  }

/*- Fields -*/
  private final List<ICCSReady> startupCallbacks = new ArrayList<>();
  private volatile boolean isReady;
  private String platformTypeBackup = "";

  private static final Logger log = Logger.getLogger("cloudLink.connectionService");
  private static final Lexicon lex = Lexicon.make("cloudLink");
  private static final Map<String, BAbstractCloudLinkHandlerFactory> msgFactoryMap = new HashMap<>();
  private static final Map<String, BAbstractChannelConfigFactory> configFactoryMap = new HashMap<>();
  private static final Map<String, BAbstractFileUploadManager> fileUploadManagerMap = new HashMap<>();

  private static final String TAG_DICTIONARY_INSTALL_FAILED = "Unable to install Niagara Cloud Dictionary. Manual installation is required.";
  private static final String NIAGARA_NETWORK_TYPE = "niagaraDriver:NiagaraNetwork";
  private static final String NC_TAG_DICT_ID = "nc";
  private static final String TAG_DICT_CLOUD_URL = "module://cloudLink/module.palette|slot:/Tag$20Dictionary/Niagara$20Cloud";
  private static final String TAG_DICT_SMART_CLOUD_URI_VER = "1.0.7";
  private static final String EBI_CONNECTOR = "ebiConnector";

  private static final Logger liclog = Logger.getLogger("cloudLink.license");
  private static final Logger licdbg = Logger.getLogger("cloudLink.license.debug");
  /** Platform assumed when the license lists none. */
  private static final String DEFAULT_PLATFORM_TYPE = "NCS";
  private static final HashMap<String, CcsLicenseLimit> ccsLimits = new HashMap<>();

  private static AtomicBoolean ccsLimitsInitialized = new AtomicBoolean(false);

  /** License key limiting the number of cloudIds. */
  private static final String LICENSE_KEY_CLOUDID = "cloudId.limit";
  private static final String LICENSE_KEY_DEVICE = "device.limit";
  private static final String LICENSE_KEY_POINT = "point.limit";
  private static final String LICENSE_KEY_HISTORY = "history.limit";
  private static final String LICENSE_KEY_ALARM = "alarm.limit";
  private static final String LICENSE_KEY_SCHEDULE = "schedule.limit";

  /**
   * A limit read from a license key ending in ".limit", with the ids counted against it.
   */
  static class CcsLicenseLimit {
    String key;
    int limit;
    Set<String> licensedIds;
    Set<String> unlicensed;
  
    int used() { return licensedIds.size(); }
  
    @Override
    public String toString() {
      return String.format("%s:%d/%d%s", key, used(), limit, unlicensed.isEmpty() ? "" : " [" + unlicensed.size() + "]");
    }

    String checkSize(String id) {
      if (used() >= limit) {
        unlicensed.add(id);
        return lex.getText("license.exceeded", new Object[]{ key, limit, id });
      }
      return null;
    }
  }
  
  private static class LegacyCloudLinkFeature implements Feature {
    LegacyCloudLinkFeature(Feature f) { feature = f; myprops = new Properties();
      String[] fprops = f.list();
      Arrays.stream(fprops).forEach(k -> myprops.setProperty(k, f.get(k)));
      myprops.setProperty("platforms", DEFAULT_PLATFORM_TYPE);
      myprops.setProperty(LICENSE_KEY_CLOUDID, "none");
      myprops.setProperty(LICENSE_KEY_DEVICE, "none");
      myprops.setProperty(LICENSE_KEY_POINT, "none");
      myprops.setProperty(LICENSE_KEY_HISTORY, "none");
      myprops.setProperty(LICENSE_KEY_ALARM, "none");
      myprops.setProperty(LICENSE_KEY_SCHEDULE, "none");
    }
    public String getVendorName() { return feature.getVendorName(); }
    public String getFeatureName() { return feature.getFeatureName(); }
    public boolean isExpired() { return feature.isExpired(); }
    public void check() throws FeatureNotLicensedException { feature.check(); }
    public long getExpiration() { return feature.getExpiration(); }
    public String[] list() { return myprops.keySet().toArray(new String[0]); }
    public String get(String key) { return myprops.getProperty(key); }
    public String get(String key, String def) { return myprops.getProperty(key, def); }
    public boolean getb(String key, boolean def) {
      String v = myprops.getProperty(key);
      if (v == null) return def;
      v = TextUtil.toLowerCase(v);
      if (v.equals("true")) return true;
      if (v.equals("false")) return false;
      throw new IllegalStateException("Invalid boolean " + v);
    }
    public int geti(String key, int def) {
      String v = myprops.getProperty(key);
      return v == null ? def : Integer.parseInt(v);
    }
    private final Feature feature;
    private final Properties myprops;
  }
}
