package com.tridium.cloudLink.objectIdentity;

import com.tridium.clUtils.util.BHistoryImportHelper;
import com.tridium.clUtils.util.BProxyPointHelper;
import com.tridium.clUtils.util.BProxyPointTagsHelper;
import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.model.IGetDeviceHistoryId;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.tagdictionary.BNiagaraTagDictionary;
import com.tridium.util.CompUtil;
import com.tridium.util.ComponentTreeCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.point.BProxyExt;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "scope",
                type = "BOrd",
                defaultValue = "BOrd.make(\"station:|slot:/\")",
                flags = 5
        ),       
        @NiagaraProperty(
                name = "componentTypes",
                type = "BVector",
                defaultValue = "new BVector()",
                flags = 5
        ),
        @NiagaraProperty(
                name = "excludedComponentTypes",
                type = "BVector",
                defaultValue = "new BVector()",
                flags = 5
        )
})
public class BComponentIdentityWorker
        extends BAbstractIdentityWorker
{
    @Generated
    public static final Property scope = newProperty(5, BOrd.make("station:|slot:/"), null);

    @Generated
    public BOrd getScope()
    {
        return (BOrd)get(scope);
    }

    @Generated
    public void setScope(BOrd v)
    {
        set(scope, v, null);
    }

    /*
     * To filter the components to search for, enter the component types here
     */
    @Generated
    public static final Property componentTypes = newProperty(5, new BVector(), null);

    @Generated
    public BVector getComponentTypes()
    {
        return (BVector)get(componentTypes);
    }

    @Generated
    public void setComponentTypes(BVector v)
    {
        set(componentTypes, v, null);
    }

    /*
     * To exclude certain components from the search, enter the component types in
     * the excludedComponentTypes field.
     */
    @Generated
    public static final Property excludedComponentTypes = newProperty(5, new BVector(), null);

    @Generated
    public BVector getExcludedComponentTypes()
    {
        return (BVector)get(excludedComponentTypes);
    }

    @Generated
    public void setExcludedComponentTypes(BVector v)
    {
        set(excludedComponentTypes, v, null);
    }

    @Override
    @Generated
    public Type getType()
    {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BComponentIdentityWorker.class);

    /**
     * Crawls the components under the scope and tags them with cloud and telemetry ids
     * after a license check.
     */
    @Override
    public void execute()
    {
        try
        {
            Map<String, BHistoryImport> importMap = processHistoryImports();
            processHistories();
            Predicate<BComponent> componentTypeFilter = makeComponentPredicate();
            BCloudConnectionService ccs = cloudConnectionService();

            // model to use to get flattened Components
            ComponentTreeCursor cursor = new ComponentTreeCursor(getScope().resolve().getComponent(), null /*model*/);
            try (cursor)
            {
                while (cursor.next())
                {
                    BValue obj = cursor.get();

                    if (!obj.isComponent())
                    {
                        log.finest(() -> "Skipping BValue (not a component) --> " + obj.toDebugString());
                        continue;  //------>
                    }

                    BComponent component = obj.asComponent();

                    final boolean hasCloudId = TagUtil.hasCloudId(component);
                    if (!componentTypeFilter.test(component) || CloudLinkTagUtil.entityExcludedFromModel.test(component))
                    {
                        log.finest(() -> "Skipping BComponent, excluded from cloudId tagging --> " + obj.toDebugString());
                    }
                    else
                    {
                        if (!hasCloudId)
                        {
                            // component does not have a cloudId; save it to add later after licensing check
                            needsCloudIdList.add(component);
                        }
                        else
                        {
                            // check license for updating CloudId                        
                            String cloudId = getCloudOrTelemetryId(component).orElse(CloudLinkConstants.EMPTY_CLOUD_ID).toString();
                            Object faultReason = ccs.fw(501, component, cloudId, null, null);
                            if (faultReason != null)
                            {
                                liclog.warning("Component Identity Worker License fault in execute() for component with existing cloudId: " + faultReason);
                                licdbg.fine(() -> String.format("License count exceeded for component %s which already has a cloudId %s [CompIdWkr.doExecute()]",
                                        component.getSlotPath(), cloudId));
                            }
                            else
                            {
                                licdbg.finest(() -> String.format("License check passed for component %s with existing cloudId %s",
                                        component.getSlotPath(), cloudId));
                            }
                            configureAdditionalTags(component, importMap);  // TODO: should we add this tags if it failed Fw check above?
                        }
                    }
                }

                // add cloudIds only to components that passed licensing
                List<SlotPath> unlicensedComponents = new ArrayList<>();
                needsCloudIdList.forEach(component ->
                {
                    String cloudId = manager.makeCloudId(component);

                    // checking license before updating cloudId
                    Object faultReason = ccs.fw(501, component, cloudId, null, null);
                    if (faultReason != null)
                    {
                        unlicensedComponents.add(component.getSlotPath());
                        licdbg.fine(() -> String.format("License count exceeded for component %s; cloudId will NOT be added [CompIdWkr.doExecute()]",
                                component.getSlotPath()));
                    }
                    else
                    {
                        newCloudId();
                        TagUtil.addCloudId(component, cloudId);
                        licdbg.fine(() -> String.format("License check passed for component %s; adding cloudId %s", component.getSlotPath(), cloudId));
                        configureAdditionalTags(component, importMap);
                    }
                });
                if (!unlicensedComponents.isEmpty())
                {
                    liclog.warning(() -> String.format("Component Identity Worker License fault in execute() for %s newly identified components", unlicensedComponents.size()));
                }
            }
        }
        finally
        {
            needsCloudIdList.clear();
        }
    }

    private void configureAdditionalTags(BComponent component, Map<String, BHistoryImport> importMap)
    {
        String historyTag = TagUtil.getTag(component, BNiagaraTagDictionary.HISTORY).map(Object::toString).orElse(null);
        if (historyTag != null)
        {
            Optional<String> optTelemetryId = manager.getTelemetryId(historyTag);
            optTelemetryId.ifPresent(tid -> addTelemetryIdTag(component, tid));
        }
        else if (component instanceof BHistoryImport && !component.getType().getTypeInfo().equals(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO))
        {
            BHistoryId historyId = ((BHistoryImport)component).getHistoryId();
            if (historyId.isShorthand())
            {
                historyId = historyId.fromShorthand(((BHistoryImport)component).getDevice().getName());
            }

            Optional<String> optTelemetryId = manager.getTelemetryId(historyId);
            optTelemetryId.ifPresent(tid -> addTelemetryIdTag(component, tid));
        }
        else if (component instanceof BControlPoint)
        {
            BControlPoint point = (BControlPoint)component;
            BAbstractProxyExt proxy = point.getProxyExt();
            if (proxy instanceof BProxyExt)
            {
                BProxyPointHelper.getReference((BProxyExt)proxy).ifPresent(ref -> {
                    BHistoryImport historyImport = importMap.get(ref);
                    if (historyImport != null)
                    {
                        BHistoryId historyId = historyImport.getHistoryId();
                        if (historyId.isShorthand())
                        {
                            historyId = historyId.fromShorthand(historyImport.getDevice().getName());
                        }

                        addHistoryTag(component, historyId);

                        manager.getTelemetryId(historyId).ifPresent(tid ->
                        {
                            addTelemetryIdTag(component, tid);
                            // make sure the tag gets on the history import as well
                            addTelemetryIdTag(historyImport, tid);
                        });
                    }
                });
            }
        }
        else if (component instanceof BIHistorySource)
        {
            Optional<BHistoryId> historyId = getSourceHistoryId(component);
            historyId.ifPresent(hid ->
            {
                addHistoryTag(component, hid);
                manager.getTelemetryId(hid).ifPresent(tid -> addTelemetryIdTag(component, tid));
            });
        }
    }

    protected Map<String, BHistoryImport> processHistoryImports()
    {
        Map<String, BHistoryImport> importMap = new HashMap<>();

        BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

        BComponent driversComponent = BOrd.make(DRIVERS_ROOT_ORD).resolve().getComponent();
        BOrd ord = BOrd.make(HIST_IMPORTS_QUERY);

        //use the ComponentTreeCursor to get all device networks
        //loop through the tableCursor and add each history import to the
        //importMap.
        try (ComponentTreeCursor cursor = new ComponentTreeCursor(
                driversComponent, BDeviceNetwork.TYPE, null))
        {
            try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
            {
                while (cursor.next(BDeviceNetwork.class))
                {
                    BDeviceNetwork network = (BDeviceNetwork)cursor.get();

                    if (CloudLinkTagUtil.entityExcludedFromModel.test(network))
                    {
                        log.fine(() -> String.format("Cloud Id processing skipped; network %s is tagged as excluded",
                                network.getName()));
                        continue;
                    }

                    Type networkType = network.getType();
                    String networkTypeName = "";
                    while (networkType != BDeviceNetwork.TYPE)
                    {
                        if (HISTORY_ID_GENERATOR_MAP.containsKey(networkTypeName = networkType.toString()))
                            break;
                        networkType = networkType.getSuperType();
                    }

                    if (networkType == BDeviceNetwork.TYPE)
                    {
                        log.fine(() -> String.format("Cloud Id processing skipped; network type %s is not in id generator map",
                                network.getType().toString()));
                        continue;
                    }

                    for (BDevice device : network.getDevices())
                    {
                        if (device.isDisabled() || device.isDown() || device.isFault())
                        {
                            log.info(String.format("Cloud Id processing skipped since device: %s is non-operational",
                                    device.getSlotPath().toString()));
                            continue;
                        }

                        if (CloudLinkTagUtil.entityExcludedFromModel.test(device))
                        {
                            log.fine(String.format("Cloud Id processing skipped; device %s is tagged as excluded",
                                    device.getSlotPath().toString()));
                            continue;
                        }

                        BITable result = (BITable)ord.resolve(device).get();

                        try (TableCursor historyImportCursor = result.cursor())
                        {
                            while (historyImportCursor.next())
                            {
                                BHistoryImport historyImport = (BHistoryImport)historyImportCursor.get();

                                if (CloudLinkTagUtil.entityExcludedFromModel.test(historyImport))
                                {
                                    log.fine(String.format("Cloud Id processing skipped; historyImport %s is tagged as excluded",
                                            historyImport.getSlotPath().toString()));
                                    continue;
                                }

                                IGetDeviceHistoryId getId = HISTORY_ID_GENERATOR_MAP.get(networkTypeName);
                                String historyStr = "";
                                if (getId != null)
                                {
                                    historyStr = getId.getId(histDbConn, historyImport).orElse("");
                                }

                                if (historyStr.isEmpty())
                                {
                                    log.fine(String.format("Cloud Id processing skipped; historyImport %s historyId is empty",
                                            historyImport.getSlotPath().toString()));
                                    continue;
                                }

                                Optional<BIDataValue> optTelemetryId = CloudLinkTagUtil.getTelemetryId(historyImport);
                                Optional<BIDataValue> optCloudId = TagUtil.getCloudId(historyImport);

                                // license check before updating cloudId
                                if (optCloudId.isPresent())
                                {
                                    Object faultReason = cloudConnectionService().fw(501, historyImport, optCloudId.get().toString(),  
                                            optTelemetryId.orElse(CloudLinkConstants.EMPTY_CLOUD_ID).toString(), null);    
                                    if (faultReason != null)
                                    {
                                        liclog.warning("Component Identity Worker License fault in processHistoryImports(): " + faultReason);
                                        licdbg.fine(() -> String.format("License count exceeded for historyImport %s (cloudId %s); telemetryId %s will NOT be added [CompIdWkr.processHistoryImports()]",
                                                historyImport.getSlotPath(), optCloudId.orElse(null), optTelemetryId.orElse(null)));
                                        continue;
                                    }
                                    else
                                    {
                                        licdbg.finest(() -> String.format("License check passed for historyImport %s with existing cloudId %s and telemetryId %s",
                                                historyImport.getSlotPath(), optCloudId.orElse(null), optTelemetryId.orElse(null)));
                                    }
                                }

                                //map the history id string to its history import
                                importMap.put(historyStr, historyImport);
                                String dataType = getDataType(historyImport, histDbConn);
                                if (dataType != null)
                                {
                                    TagUtil.addTag(historyImport, CloudLinkConstants.DATA_TYPE,
                                            BString.make(dataType), 65537);
                                }
                            }
                        }
                        finally
                        {
                            //get all proxy points and force the proxy ext to update the tags.
                            if ("niagaraDriver:NiagaraNetwork".equals(networkTypeName))
                            {
                                fetchRemoteTags(device);
                            }
                        }
                    }
                }
            }
        }

        return importMap;
    }

    protected void processHistories()
    {
        BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

        for (BIHistory history : histDb.getHistories())
        {
            if (IGNORED_HISTORY.matcher(history.getId().getHistoryName()).matches())
                continue;

            String telemetryIdForSource = null;
            BOrdList ordList = history.getConfig().getSource();
            if (!ordList.isNull())
            {
                BOrd ord = ordList.get(ordList.size() - 1);
                try
                {
                    BObject source = ord.get();
                    if (sourceMatch(source, history.getId()))
                    {
                        if (source instanceof BIEntity)
                        {
                            if (source instanceof BHistoryExt)
                            {
                                source = ((BHistoryExt)source).getParentPoint();
                                if(source == null)
                                    continue;

                                Optional<BIDataValue> optTelemId = source.asComponent().tags().get(CloudLinkConstants.TELEMETRY_ID);
                                if (optTelemId.isPresent())
                                {
                                    telemetryIdForSource = optTelemId.get().toString();
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored)
                {
                } //no source
            }

            registerHistory(history.getId(), telemetryIdForSource);
        }
    }

    protected Predicate<BComponent> makeComponentPredicate()
    {
        final BVector includedTypesVector = getComponentTypes();
        final BVector excludedTypesVector = getExcludedComponentTypes();
        final boolean isIncludedVectorEmpty = includedTypesVector.getSlotCount() == 0;
        final boolean isExcludedVectorEmpty = excludedTypesVector.getSlotCount() == 0;

        // no specified component types
        // the filter will pass any component
        if (isIncludedVectorEmpty && isExcludedVectorEmpty)
        {
            return c -> true;
        }

        List<Type> includedComponentTypes = Arrays
                .stream(CompUtil.getDescendants(includedTypesVector, BTypeSpec.class))
                .map(BTypeSpec::getResolvedType)
                .collect(Collectors.toList());

        List<Type> excludedComponentTypes = Arrays
                .stream(CompUtil.getDescendants(excludedTypesVector, BTypeSpec.class))
                .map(BTypeSpec::getResolvedType)
                .collect(Collectors.toList());

        return component -> {
            final Type componentType = component.getType();
            return (includedComponentTypes.isEmpty() || includedComponentTypes
                    .stream()
                    .anyMatch(componentType::is))
                    && excludedComponentTypes
                    .stream()
                    .noneMatch(componentType::is);
        };
    }

    /**
     * Determines the data type of the history behind a history import.
     *
     * @return numeric, boolean, enum, string or other; null if it cannot be determined.
     */
    protected String getDataType(BHistoryImport historyImport, HistorySpaceConnection conn)
    {
        BIHistory history = null;
        TypeInfo recordType = null;
        Type valueType = null;

        try
        {
            BHistoryId historyId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());
            history = conn.getHistory(historyId);

            if (history == null)
            {
                log.config(() -> String.format("Cannot determine data type: HistoryImport %s" +
                        " with historyId %s has no corresponding history in the history database", historyImport,
                        historyId));
                return null;
            }

            recordType = history.getRecordType().getTypeInfo();
            if (recordType.is(BTrendRecord.TYPE))
            {
                valueType = recordType.getInstance().as(BTrendRecord.class).getValueProperty().getType();
                if (valueType.is(BINumeric.TYPE))
                {
                    return "numeric";
                }
                else if (valueType.is(BIBoolean.TYPE))
                {
                    return "boolean";
                }
                else if (valueType.is(BIEnum.TYPE))
                {
                    return "enum";
                }
                else if (valueType.is(BString.TYPE))
                {
                    return "string";
                }
            }
        }
        catch (Exception e)
        {
            log.log(Level.CONFIG, String.format("Exception determining data type for history import %s:%s" +
                    "; historyId=%s; recordType=%s; valueType=%s", historyImport, e, historyImport.getHistoryId(),
                    recordType, valueType), log.isLoggable(Level.FINE) ? e : null);
            return null;
        }
        finally
        {
            if (history != null)
            {
                history.close();
            }
        }
        return "other";
    }

    protected static Optional<String> getNiagaraHistoryId(HistorySpaceConnection histDbConn, BHistoryImport histImport)
    {
        BHistoryId histId = histImport.getHistoryId();
        BHistoryId histLongFormId = histId.fromShorthand(histImport.getDevice().getName());
        BIHistory hist = histDbConn.getHistory(histLongFormId);
        if (hist == null)
        {
            histImport.doExecute();

            hist = histDbConn.getHistory(histLongFormId);
            if (hist == null)
            {
                if (!histId.isNull())
                {
                    log.warning(() -> "A history record was not found for history import with id " + histLongFormId +
                            "; point will not be able to map back to this history.");
                }
                return Optional.empty();
            }
        }

        return Optional.of(histLongFormId.encodeToString());
    }

    //the history id of an ebi history import is taken from its ebi id slot
    protected static Optional<String> getEbiHistoryId(HistorySpaceConnection histDbConn, BHistoryImport histImport)
    {
        return getEbiId(histImport);
    }

    protected static Optional<String> getEbiId(BComponent component)
    {
        BValue ebiId = component.get(EBI_ID_SLOT_NAME);

        if ((ebiId != null) && (ebiId.isSimple()))
        {
            try
            {
                return Optional.of(ebiId.asSimple().encodeToString());
            }
            catch (IOException ex)
            {
                log.log(Level.WARNING, "Unable to get ebi id for: " + component.getSlotPath().toDisplayString(),
                        log.isLoggable(Level.FINE) ? ex : null);
            }
        }

        return Optional.empty();
    }



    public static boolean sourceMatch(final BObject sourceObj, final BHistoryId historyId)
    {
        if (sourceObj instanceof BHistoryExt)
        {
            BHistoryId sourceId = ((BHistoryExt)sourceObj).getHistoryConfig().getId();
            if (sourceId.isShorthand())
            {
                sourceId = sourceId.fromShorthand(Sys.getStation().getStationName());
            }

            return historyId.equivalent(sourceId);
        }
        else if (sourceObj instanceof BArchiveDescriptor)
        {
            BArchiveDescriptor archiveDescriptor = (BArchiveDescriptor)sourceObj;
            BHistoryId sourceId = archiveDescriptor.getHistoryId();
            if (sourceId.isShorthand())
            {
                sourceId = sourceId.fromShorthand(archiveDescriptor.getDevice().getName());
            }

            return historyId.equivalent(sourceId);
        }
        else if ((sourceObj instanceof BIHistorySource) && (sourceObj instanceof BComponent))
        {
            Optional<BHistoryId> sourceId = getSourceHistoryId((BComponent)sourceObj);
            if (sourceId.isPresent())
            {
                return historyId.equivalent(sourceId.get());
            }
        }

        return false;
    }

    private static Optional<BHistoryId> getSourceHistoryId(final BComponent source)
    {
        final BValue config = source.get("historyConfig");
        if (config instanceof BHistoryConfig)
        {
            BHistoryId sourceId = ((BHistoryConfig)config).getId();
            if (BHistoryId.NULL.equivalent(sourceId))
            {
                return Optional.empty();
            }
            else if (sourceId.isShorthand())
            {
                sourceId = sourceId.fromShorthand(Sys.getStation().getStationName());
            }

            return Optional.of(sourceId);
        }

        return Optional.empty();
    }

    private static void addHistoryTag(BComponent component, BHistoryId historyId)
    {
        final boolean tagSuccess = TagUtil.addTag(
                component,
                BNiagaraTagDictionary.HISTORY,
                BString.make(historyId.encodeToString()),
                73729
        );

        if (!tagSuccess) //TODO: Clean this up to remove add -> get -> set strategy
            component.tags().set(BNiagaraTagDictionary.HISTORY, BString.make(historyId.encodeToString()));
    }

    private static Optional<BIDataValue> getCloudOrTelemetryId(BComponent component)
    {
        if (component instanceof BHistoryImport)
        {
            return CloudLinkTagUtil.getTelemetryId(component);
        }
        else
        {
            return TagUtil.getCloudId(component);
        }
    }

    private void addTelemetryIdTag(BComponent component, String telemetryId)
    {
        final boolean tagSuccess = TagUtil.addTag(
                component,
                CloudLinkConstants.TELEMETRY_ID,
                BString.make(telemetryId),
                73729
        );

        if (!tagSuccess) //TODO: Clean this up to remove add -> get -> set strategy
            component.tags().set(CloudLinkConstants.TELEMETRY_ID, BString.make(telemetryId));
    }

    private static void fetchRemoteTags(BDevice device)
    {
        for (BProxyExt proxyExt : CompUtil.getDescendants(device, BProxyExt.class))
        {
            if (!CloudLinkTagUtil.entityExcludedFromModel.test(proxyExt))
            {
                if (proxyExt.isFatalFault())
                {
                    log.fine("Remote proxy point is in fatal fault; skipping remote tags fetch: " + proxyExt.getSlotPath());
                }
                else
                {
                    BProxyPointTagsHelper.fetchRemoteTags(proxyExt, null);
                }
            }
        }
    }

    private BCloudConnectionService cloudConnectionService()
    {
        return (BCloudConnectionService)getParent().getParent();
    }

    private static final Pattern IGNORED_HISTORY = Pattern.compile(".*_cfg\\d+$");

    protected static final String DRIVERS_ROOT_ORD    = "station:|slot:/";
    protected static final String EBI_ID_SLOT_NAME    = "id";
    protected static final String HIST_IMPORTS_QUERY  = "bql:select from driver:HistoryImport";
    protected static final Map<String, IGetDeviceHistoryId> HISTORY_ID_GENERATOR_MAP = new HashMap<>();
    public static final String NIAGARA_NETWORK_TYPE   = "niagaraDriver:NiagaraNetwork";
    public static final String BACNET_NETWORK_TYPE    = "bacnet:BacnetNetwork";
    public static final String EBI_NETWORK_TYPE       = "ebiConnector:EbiConnectorNetwork";
    
    static
    {
        //add map entries that associate certain network types w/ methods that retrieve the device history id.
        HISTORY_ID_GENERATOR_MAP.put(NIAGARA_NETWORK_TYPE, BComponentIdentityWorker::getNiagaraHistoryId);
        HISTORY_ID_GENERATOR_MAP.put(BACNET_NETWORK_TYPE,
            (IGetDeviceHistoryId)(histDbConn, histImport) -> BHistoryImportHelper.getReference(histImport));
        HISTORY_ID_GENERATOR_MAP.put(EBI_NETWORK_TYPE, BComponentIdentityWorker::getEbiHistoryId);
    }

    private static final Logger     liclog          = Logger.getLogger("cloudLink.license");
    private static final Logger     licdbg          = Logger.getLogger("cloudLink.license.debug");
    
    private final List<BComponent> needsCloudIdList = new ArrayList<>();   // list of components that don't have cloudIds yet

}
