package com.tridium.cloudLink.history;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.history.audit.BAbstractAuditHistorySource;
import com.tridium.history.log.BLogHistoryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.collection.TableCursor;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BIRestrictedComponent;

/**
 * Container for the auto-included histories configuration.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "false",
        override = true
    ),
    @NiagaraProperty(
        name = "executionTime",
        type = "BTimeTrigger",
        defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15), BDaysOfWeekBits.ALL))",
        override = true
    ),
    @NiagaraProperty(
        name = "excludedHistoryIds",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5
    ),
    @NiagaraProperty(
        name = "historyIds",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 5,
        override = true
    )
})
public class BCloudHistoryAutoExportConfig
    extends BCloudHistoryExportConfig
    implements BIRestrictedComponent
{
    /** Slot for the {@code enabled} property. */
    @Generated
    public static final Property enabled = newProperty(0, false, null);

    /** Slot for the {@code executionTime} property. */
    @Generated
    public static final Property executionTime = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(15), BDaysOfWeekBits.ALL)), null);

    /**
     * Get the {@code excludedHistoryIds} slot.
     */
    @Generated
    public BVector getExcludedHistoryIds() {
        return (BVector) get(excludedHistoryIds);
    }

    /**
     * Set the {@code excludedHistoryIds} slot.
     */
    @Generated
    public void setExcludedHistoryIds(BVector v) {
        set(excludedHistoryIds, v, null);
    }

    /** Slot for the {@code excludedHistoryIds} property. */
    @Generated
    public static final Property excludedHistoryIds = newProperty(5, new BVector(), null);

    /** Slot for the {@code historyIds} property. */
    @Generated
    public static final Property historyIds = newProperty(5, new BVector(), null);

    //region Type
    @Override
    @Generated
    public Type getType() { return TYPE; }
    @Generated
    public static final Type TYPE = Sys.loadType(BCloudHistoryAutoExportConfig.class);
    //endregion Type

    public static final int NO_EXCLUSIONS           = 0;
    public static final int EXCLUDED_BY_TAG         = 1;
    public static final int EXCLUDED_BY_MANAGER     = 2;
    public static final int EXCLUDED_NO_CLOUDID     = 4;

    // region History Id set methods
    /**
     * Returns the {@link Set} of {@link BHistoryId}s which are eligible to be included in the controller's
     * {@link BCloudHistoryAutoExportConfig}. The set will include all history instances in the history database
     * excluding those listed in the excluded history ids (unless excluded only for a missing cloud id)
     * and those already included by other configurations.
     *
     * @return the set of {@link BHistoryId}s which are eligible to be auto included
     */
    @Override
    public Set<BHistoryId> getHistoryIdSet() {
        BHistoryService historyService = (BHistoryService) Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase historyDb = historyService.getDatabase();
        if (historyDb == null)
        {
            return Collections.emptySet();
        }

        BIHistory[] allHistories = historyDb.getHistories();
        Set<BHistoryId> allHistoryIds = new HashSet<>(allHistories.length);
        for (BIHistory history: allHistories)
        {
            allHistoryIds.add(history.getId());
        }

        Arrays.asList(getExcludedHistoryIds().getPropertiesArray()).forEach(p ->
        {

            try {
                BValue value = getExcludedHistoryIds().get(p);
                if (value instanceof BInteger) {
                    int exclusionReason = ((BInteger) value).getInt();
                    if (!isExcludedOnlyForReason(exclusionReason, EXCLUDED_NO_CLOUDID))
                    {
                        allHistoryIds.remove(BHistoryId.make(SlotPath.unescape(p.getName())));
                    }
                }
                else if (value instanceof BHistoryId)
                {
                    // Handle old format, which was BHistoryIds and not integers
                    BHistoryId historyId = (BHistoryId) value;
                    getExcludedHistoryIds().set(p, BInteger.make(EXCLUDED_BY_MANAGER));
                    getExcludedHistoryIds().rename(p, SlotPath.escape(historyId.encodeToString()));
                    allHistoryIds.remove(historyId);
                }
                else
                {
                    log.config(() -> "Unable to process excluded history id " + p.getName());
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to process excluded history id " + p.getName(), log.isLoggable(Level.FINE) ? e : null);
            }
        });

        BCloudHistoryExportConfigContainer container = (BCloudHistoryExportConfigContainer) getParent();
        BCloudHistoryExportConfig[] configs = container.getChildren(BCloudHistoryExportConfig.class);

        for (BCloudHistoryExportConfig config: configs)
        {
            // Exclude all histories already included by other configurations
            if (!(config instanceof BCloudHistoryAutoExportConfig))
            {
                Arrays.asList(config.getHistoryIds().getChildren(BHistoryId.class)).forEach(allHistoryIds::remove);
            }
        }

        return allHistoryIds;
    }

    /**
     * Adds a history id and exclusion reason to the {@link BCloudHistoryAutoExportConfig}'s list of
     * excluded history ids. If the history Id is already in the list, this method will add the
     * <code>exclusionReason</code> to the list of reasons that the history is excluded.
     *
     * @param historyId the id to exclude
     * @param exclusionReason the reason to exclude.
     *                        Constants describing various exclusion reasons can be found in {@link BCloudHistoryAutoExportConfig}.
     */
    public void excludeHistoryId(BHistoryId historyId, int exclusionReason)
    {
        if (!isValidExclusionReason(exclusionReason)) {
            log.fine(() -> String.format("Cannot exclude history id %s because exclusion reason %d is invalid", historyId.encodeToString(), exclusionReason));
            return;
        }
        String historyIdPropertyName = SlotPath.escape(historyId.encodeToString());
        BValue exclusionValue = getExcludedHistoryIds().get(historyIdPropertyName);

        if (exclusionValue == null) {
            getExcludedHistoryIds().add(historyIdPropertyName, BInteger.make(exclusionReason), 1);
            return;
        }
        else if (!(exclusionValue instanceof BInteger)) {
            // It's illegal for an excluded-history-id's value to be non-BInteger.
            // If this happens, override it to keep the persisted exclusions data format consistent
            log.fine(() -> String.format("Excluded history id %s has an invalid format; overwriting with valid format", historyId.encodeToString()));
            getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(exclusionReason));
            return;
        }

        // History-id's exclusion value already exists and its in the expected format
        int existingExclusionReason = ((BInteger) exclusionValue).getInt();
        int newExclusionReason = addReasonForExclusion(existingExclusionReason, exclusionReason);
        if (existingExclusionReason != newExclusionReason) {
            getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(newExclusionReason));
        }
    }

    /**
     * Adds history ids and exclusion reasons to the {@link BCloudHistoryAutoExportConfig}'s list of
     * excluded history ids.
     *
     * @param historyIds list of {@link BHistoryId}s to be excluded
     * @param exclusionReason the reason to exclude.
     *                        Constants describing various exclusion reasons can be found in {@link BCloudHistoryAutoExportConfig}.
     */
    public void excludeHistoryIds(List<BHistoryId> historyIds, int exclusionReason)
    {
        for (BHistoryId historyId : historyIds)
        {
            excludeHistoryId(historyId, exclusionReason);
        }
    }

    /**
     * Removes the exclusion reason from the excluded list for the desired history id.
     * If the resulting exclusion reason is 0 (NO_EXCLUSIONS), then the history id will be
     * removed from the excludedHistoryIds {@link BVector}
     *
     * @param historyId History Id to update
     * @param exclusionReason Exclusion reason to revoke from the exclusion list of the desired history
     */
    public void removeExclusion(BHistoryId historyId, int exclusionReason)
    {
        if (!isValidExclusionReason(exclusionReason)) {
            log.fine(() -> String.format("Cannot remove exclusion for history id %s because exclusion reason %d is invalid", historyId.encodeToString(), exclusionReason));
            return;
        }

        String historyIdPropertyName = SlotPath.escape(historyId.encodeToString());
        BValue exclusionValue = getExcludedHistoryIds().get(historyIdPropertyName);

        if (exclusionValue == null) {
            return; // History doesn't exist, therefore it can't be removed.
        }
        else if (!(exclusionValue instanceof BInteger)) {
            // It's illegal for an excluded-history-id's value to be non-BInteger.
            log.fine(() -> String.format("Cannot remove exclusion for history id %s because it is stored in an invalid format", historyId.encodeToString()));
            return;
        }

        // History-id's exclusion value already exists and its in the expected format
        int existingExclusionReason = ((BInteger) exclusionValue).getInt();
        if (isExcludedOnlyForReason(existingExclusionReason, exclusionReason)) {
            getExcludedHistoryIds().remove(historyIdPropertyName);
        }
        else if (isExcludedForReason(existingExclusionReason, exclusionReason)) {
            int newExclusionReason = removeReasonForExclusion(existingExclusionReason, exclusionReason);
            getExcludedHistoryIds().set(historyIdPropertyName, BInteger.make(newExclusionReason));
        }
    }

    // endregion History Id set methods

    /*
     * Only a BCloudHistoryExportConfigContainer may be the parent.
     * There should only ever be one Auto BCloudHistoryExportConfig.
     */
    @Override
    public void checkParentForRestrictedComponent(BComponent parent, Context cx) {

        if (!parent.getType().is(BCloudHistoryExportConfigContainer.TYPE))
            throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] { parent.getType(), getType() });

        try (SlotCursor<Property> slots = parent.getProperties()) {
            while (slots.next(this.getClass())) {
                if (slots.get() != this && (this.getPropertyInParent() == null || this.getPropertyInParent().isDynamic())) {
                    throw new IllegalChildException("cloudLink", "history.export.illegalDuplicate.type", new Object[] { this.getType() });
                }
            }
        }
    }

    /**
     * Normalizes the excluded history ids and the other configurations' history id vectors:
     * <ul>
     * <li>
     *     Converts exclusions stored in the old format (BHistoryId) to the current format (BInteger)
     * </li>
     * <li>
     *     Removes the tag exclusion reason from histories that are no longer tagged as excluded
     * </li>
     * <li>
     *     Adds the tag exclusion reason to histories tagged as excluded and removes them from
     *     all other configurations
     * </li>
     * </ul>
     */
    public void updateExcludedHistoryIdsVectors() {
        BVector excludedHistoryIds = getExcludedHistoryIds();   // will be modified in this function

        // Get each existing configuration's history id vector to remove history ids excluded from auto
        // export (except for the Auto config itself, where the excluded history ids are stored);
        List<BVector> historyIdsVectors = new ArrayList<>();
        BCloudHistoryExportConfigContainer container = (BCloudHistoryExportConfigContainer) getParent();
        BCloudHistoryExportConfig[] exportConfigs = container.getChildren(BCloudHistoryExportConfig.class);
        for (BCloudHistoryExportConfig exportConfig : exportConfigs) {
            if (!(exportConfig instanceof BCloudHistoryAutoExportConfig)) {
                historyIdsVectors.add(exportConfig.getHistoryIds());
            }
        }

        // Maintaining history exclusions:
        //      Iterate over the existing list of excluded histories, ensuring that every
        //      history is stored in the current format (BInteger) and does not conflict with
        //      user specified exclusions (component tagged as excluded)

        Set<BHistoryId> historyIdsToExclude = findHistoryIdsToExclude();

        for (Property property : excludedHistoryIds.getPropertiesArray()) {
            BValue value = excludedHistoryIds.get(property);
            if (value instanceof BHistoryId) {
                // Handle old format, which was BHistoryIds and not integers
                BHistoryId historyId = (BHistoryId) value;
                log.fine(() -> String.format("Excluded history id %s is in old format; updating to new format", historyId.encodeToString()));
                excludedHistoryIds.set(property, BInteger.make(EXCLUDED_BY_MANAGER));
                excludedHistoryIds.rename(property, SlotPath.escape(historyId.encodeToString()));
            }
            else if (!(value instanceof BInteger)) {
                log.fine(() -> String.format("Excluded history id %s has an invalid format; expected BInteger", property.getName()));
                continue;
            }
            else {
                int exclusionReason = ((BInteger) value).getInt();
                if (isExcludedForReason(exclusionReason, EXCLUDED_BY_TAG)) {
                    // history was previously auto excluded by tag but has since been un-tagged:
                    //      remove the EXCLUDED_BY_TAG reason or, if this was the only reason, remove the BHistoryId from the list of excluded ids.

                    BHistoryId historyIdToExclude = BHistoryId.make(SlotPath.unescape(property.getName()));
                    if (!historyIdsToExclude.contains(historyIdToExclude)) {
                        if (isExcludedOnlyForReason(exclusionReason, EXCLUDED_BY_TAG)) {
                            excludedHistoryIds.remove(property);
                        }
                        else {
                            // always prefer to keep other exclusion reasons
                            exclusionReason = removeReasonForExclusion(exclusionReason, EXCLUDED_BY_TAG);
                            excludedHistoryIds.set(property, BInteger.make(exclusionReason));
                        }
                    }
                }
            }
        }

        // Add history excludes and remove histories from each configuration's history list
        for (BHistoryId historyIdToExclude : historyIdsToExclude) {
            // Add to excluded histories vector if missing and indicate it was excluded due to tag
            String propertyName = SlotPath.escape(historyIdToExclude.encodeToString());
            if (excludedHistoryIds.get(propertyName) == null) {
                excludedHistoryIds.add(propertyName, BInteger.make(EXCLUDED_BY_TAG), 1);
            }
            else {
                BValue value = excludedHistoryIds.get(propertyName);
                if (!(value instanceof BInteger)) {
                    // It's illegal for an excluded-history-id's value to be non-BInteger.
                    // If this happens, override it to keep the persisted exclusions data format consistent
                    log.fine(() -> String.format("Excluded history id %s has an invalid format; overwriting with valid format", propertyName));
                    excludedHistoryIds.remove(propertyName);
                    excludedHistoryIds.add(propertyName, BInteger.make(EXCLUDED_BY_TAG), 1);
                }
                else {
                    int exclusionReason = ((BInteger)excludedHistoryIds.get(propertyName)).getInt();
                    if (!isExcludedForReason(exclusionReason, EXCLUDED_BY_TAG)) {
                        excludedHistoryIds.set(propertyName, BInteger.make(addReasonForExclusion(exclusionReason, EXCLUDED_BY_TAG)));
                    }
                }
            }

            // Remove the history from all other configurations
            for (BVector historyIdsVector : historyIdsVectors) {
                for (Property property : historyIdsVector.getPropertiesArray()) {
                    if (historyIdsVector.get(property).equals(historyIdToExclude)) {
                        historyIdsVector.remove(property);
                    }
                }
            }
        }
    }

    public static boolean isExcludedForReason(int exclusion, int exclusionReason)
    {
        return isValidExclusionReason(exclusion) && isValidExclusionReason(exclusionReason) &&
                (exclusion & exclusionReason) != 0;
    }

    public static boolean isExcludedOnlyForReason(int exclusion, int exclusionReason)
    {
        return isValidExclusionReason(exclusion) && isValidExclusionReason(exclusionReason) &&
                exclusion == exclusionReason;
    }

    public static int addReasonForExclusion(int exclusion, int exclusionReasonToAdd)
    {
        if (!isValidExclusionReason(exclusion))
        {
            exclusion = 0;
        }
        if (!isValidExclusionReason(exclusionReasonToAdd))
        {
            exclusionReasonToAdd = 0;
        }
        return exclusion | exclusionReasonToAdd;
    }

    public static int removeReasonForExclusion(int exclusion, int exclusionReasonToRemove)
    {
        if (!isValidExclusionReason(exclusion))
        {
            exclusion = 0;
        }
        if (!isValidExclusionReason(exclusionReasonToRemove))
        {
            exclusionReasonToRemove = 0;
        }
        return exclusion & ~exclusionReasonToRemove;
    }

    protected static boolean isValidExclusionReason(int exclusionReason)
    {
        return ((exclusionReason > NO_EXCLUSIONS) && (exclusionReason <= (EXCLUDED_BY_TAG | EXCLUDED_BY_MANAGER | EXCLUDED_NO_CLOUDID)));
    }

    /**
     * Searches the station for components tagged as excluded and collects the ids
     * of the histories they produce or import.
     * @return set of history ids to be excluded.
     */
    protected Set<BHistoryId> findHistoryIdsToExclude()
    {
        Set<BHistoryId> excludedHistoryIds = new HashSet<>();
        BOrd ord = BOrd.make("neql:nc:excluded");
        BQueryResult ents = (BQueryResult)ord.get(Sys.getStation());

        try(TableCursor<BIEntity> cursor = ents.cursor())
        {
            while (cursor.next())
            {
                BIEntity ent = cursor.get();
                if (ent instanceof BHistoryExt)
                {
                    BHistoryExt historyExt = (BHistoryExt)ent;
                    if (historyExt.getHistoryConfig().getId().isNull())
                    {
                        log.config("The history cannot be added to the excluded history records because the history extension: " +
                                historyExt.getSlotPath() + " has a null historyId");
                        continue;
                    }
                    excludedHistoryIds.add(historyExt.getHistoryConfig().getId());
                }
                else if (ent.getType().is(CloudLinkConstants.NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO))
                {
                    continue; // Skip system history imports
                }
                else if (ent instanceof BHistoryImport)
                {
                    BHistoryImport historyImport = (BHistoryImport)ent;
                    BHistoryId historyId = historyImport.getHistoryId();
                    if (historyId.isNull())
                    {
                        log.config("The history cannot be added to the excluded history records because the history import: " +
                                historyImport.getSlotPath() + " has a null historyId");
                        continue;
                    }
                    historyId = historyId.fromShorthand(historyImport.getDevice().getName());
                    excludedHistoryIds.add(historyId);
                }
                else if (ent instanceof BAbstractAuditHistorySource)
                {
                    BAbstractAuditHistorySource auditHistorySource = (BAbstractAuditHistorySource)ent;
                    excludedHistoryIds.add(auditHistorySource.getHistoryConfig().getId());
                }
                else if (ent instanceof BLogHistoryService)
                {
                    BLogHistoryService logHistoryService = (BLogHistoryService)ent;
                    excludedHistoryIds.add(logHistoryService.getHistoryConfig().getId());
                }
            }
        }
        return excludedHistoryIds;
    }

    @Override
    public void historyRenamed(BHistoryId oldHistoryId, BHistoryId newHistoryId) {
        BVector excludedHistoryIds = getExcludedHistoryIds();
        findExcludedHistory(excludedHistoryIds, oldHistoryId).ifPresent(historyProp -> excludedHistoryIds.rename(historyProp, SlotPath.escape(newHistoryId.encodeToString())));
    }

    /**
     * Finds the matching property for the history id in the excludedHistoryIds vector.
     * @param histories The history vector
     * @param historyId The history id to look up
     * @return an Optional holding the matching property. Property will be present if the history id is found
     */
    private static Optional<Property> findExcludedHistory(BVector histories, BHistoryId historyId)
    {
        Property histProp = null;

        if (histories != null && historyId != null)
        {
            histProp = histories.getProperty(SlotPath.escape(historyId.encodeToString()));
        }

        return Optional.ofNullable(histProp);
    }
}
