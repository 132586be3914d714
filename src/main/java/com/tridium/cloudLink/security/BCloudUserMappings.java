package com.tridium.cloudLink.security;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

@NiagaraType
@NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false",
    flags = 1,
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
)
@NiagaraActions(
    {
        @NiagaraAction(
            name = "enableUserMappings",
            flags = 128,
            facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
        ),
        @NiagaraAction(
            name = "disableUserMappings",
            facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
        )
    }
)
public class BCloudUserMappings extends BComponent {
    @Override
    public void started() throws Exception {
        super.started();
        SlotCursor<Property> sc = getProperties();
        while (sc.next()) {
            BValue value = sc.get();
            if (value instanceof BUserMapping) {
                BUserMapping fedIdMapping = (BUserMapping) value;
                map(sc.property(), fedIdMapping);
            }
        }
    }

    @Override
    public void changed(Property property, Context context) {
        if (!isRunning() || (context == CloudLinkUtils.fallbackContext)) {
            return;
        }
        String oldAppId = byProperty.get(property);
        if (oldAppId != null) {
            unmap(property, oldAppId);
        }
        BValue value = get(property);
        if (value instanceof BUserMapping) {
            BUserMapping fedIdMapping = (BUserMapping) value;
            map(property, fedIdMapping);
        }
    }

    public void added(Property property, Context context) {
        if (!isRunning()) {
            return;
        }
        BValue value = get(property);
        if (value instanceof BUserMapping) {
            BUserMapping fedIdMapping = (BUserMapping) value;
            map(property, fedIdMapping);
        }
    }

    public void removed(Property property, BValue oldValue, Context context) {
        if (!isRunning()) {
            return;
        }
        if (oldValue instanceof BUserMapping) {
            BUserMapping fedIdMapping = (BUserMapping) oldValue;
            unmap(property, fedIdMapping.getAppId());
        }
    }

    private void map(Property property, BUserMapping fedIdMapping) {
        if (property == null || fedIdMapping == null || fedIdMapping.getAppId().isEmpty()) {
            return;
        }
        String appId = fedIdMapping.getAppId();
        BUserMapping existingMapping = mappingsByAppId.get(appId);
        if (existingMapping != null) {
            log.warning(() -> String.format("Duplicate user mapping of appId %s from %s to %s rejected", appId, existingMapping, fedIdMapping));
            fedIdMapping.set(BUserMapping.appId, BString.make(""), CloudLinkUtils.fallbackContext);
            return;
        }

        byProperty.put(property, fedIdMapping.getAppId());
        mappingsByAppId.put(fedIdMapping.getAppId(), fedIdMapping);
    }

    private void unmap(Property property, String appId) {
        if (property == null || appId.isEmpty()) {
            return;
        }
        byProperty.remove(property);
        mappingsByAppId.remove(appId);
    }

    @Override
    public void spy(SpyWriter out) throws Exception {
        super.spy(out);
        out.startProps();
        out.trTitle("CloudUserMappings", 2);
        {
            out.startTable(true);
            out.trTitle("App Ids Mapped By Property", 2);
            out.w("<tr>").th("User Mapping Property").th("App Id").w("</tr>\n");
            byProperty.forEach(out::tr);
            out.endTable();
        }
        {
            out.startTable(true);
            out.trTitle("App Id Mappings", 2);
            out.w("<tr>").th("App Id").th("User Name").w("</tr>\n");
            mappingsByAppId.forEach((appId, userMapping) -> out.tr(appId, spyString(userMapping.getUserName())));
            out.endTable();
        }
        out.endProps();
    }

    private static final String USER_MAPPING_DISABLED = "User mapping disabled";
    private static final String NULL_MAPPING = "NULL";

    private static String spyString(String username) {
        if (username == null) {
            return NULL_MAPPING;
        }
        return username.isEmpty() ? USER_MAPPING_DISABLED : username;
    }

    public void doEnableUserMappings() {
        setEnabled(true);
        log.warning("User Mappings have been enabled; this is not recommended as does not provide sufficient authentication of incoming requests");
    }

    public void doDisableUserMappings() {
        setEnabled(false);
    }

    public BUser getUser(String appId) {
        if (!getEnabled()) {
            log.info("User Mappings not enabled");
            return null;
        }
        BUserMapping mapping = mappingsByAppId.get(appId);
        return mapping != null ? BUserService.getService().getUser(mapping.getUserName()) : null;
    }

    public BUserMapping getMapping(String appId) {
        return mappingsByAppId.get(appId);
    }

    private final Map<Property, String> byProperty = new HashMap<>();
    private final Map<String, BUserMapping> mappingsByAppId = new HashMap<>();

    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("cloudLink.security");

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
    // Property "enabled"
    ////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the {@code enabled} property.
     * @see #getEnabled
     * @see #setEnabled
     */
    @Generated
    public static final Property enabled = newProperty(1, false, BFacets.make("security", BBoolean.TRUE));
    
    /**
     * Get the {@code enabled} property.
     * @see #enabled
     */
    @Generated
    public boolean getEnabled() { return getBoolean(enabled); }
    
    /**
     * Set the {@code enabled} property.
     * @see #enabled
     */
    @Generated
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    ////////////////////////////////////////////////////////////////
    // Action "enableUserMappings"
    ////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the {@code enableUserMappings} action.
     * @see #enableUserMappings()
     */
    @Generated
    public static final Action enableUserMappings = newAction(128, BFacets.make("security", BBoolean.TRUE));
    
    /**
     * Invoke the {@code enableUserMappings} action.
     * @see #enableUserMappings
     */
    @Generated
    public void enableUserMappings() { invoke(enableUserMappings, null, null); }

    ////////////////////////////////////////////////////////////////
    // Action "disableUserMappings"
    ////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the {@code disableUserMappings} action.
     * @see #disableUserMappings()
     */
    @Generated
    public static final Action disableUserMappings = newAction(0, BFacets.make("security", BBoolean.TRUE));
    
    /**
     * Invoke the {@code disableUserMappings} action.
     * @see #disableUserMappings
     */
    @Generated
    public void disableUserMappings() { invoke(disableUserMappings, null, null); }

    @Override
    @Generated
    public Type getType() { return TYPE; }
    @Generated
    public static final Type TYPE = Sys.loadType(BCloudUserMappings.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
