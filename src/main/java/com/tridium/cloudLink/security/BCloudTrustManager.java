package com.tridium.cloudLink.security;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

@NiagaraType
public class BCloudTrustManager extends BComponent {
  @Override
  @Generated
  public Type getType() {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudTrustManager.class);

  public VerificationKeyResolver getKeyResolver(String appId) {
    BAbstractTrustMapping fedIdMapping = byAppId.get(appId);
    return fedIdMapping != null ? fedIdMapping.getKeyResolver() : null;
  }

  public String getExpectedAudience(String appId) {
    BAbstractTrustMapping fedIdMapping = byAppId.get(appId);
    return fedIdMapping != null ? fedIdMapping.getExpectedJwtAudience() : null;
  }

  public String getExpectedIssuer(String appId) {
    BAbstractTrustMapping fedIdMapping = byAppId.get(appId);
    return fedIdMapping != null ? fedIdMapping.getExpectedJwtIssuer() : null;
  }

  @Override
  public void started() throws Exception {
    super.started();
    SlotCursor<Property> sc = getProperties();
    while (sc.next()) {
      BValue value = sc.get();
      if (value instanceof BAbstractTrustMapping) {
        BAbstractTrustMapping fedIdMapping = (BAbstractTrustMapping) value;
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
    if (value instanceof BAbstractTrustMapping) {
      BAbstractTrustMapping fedIdMapping = (BAbstractTrustMapping) value;
      map(property, fedIdMapping);
    }
  }

  public void added(Property property, Context context) {
    if (!isRunning()) {
      return;
    }
    BValue value = get(property);
    if (value instanceof BAbstractTrustMapping) {
      BAbstractTrustMapping fedIdMapping = (BAbstractTrustMapping) value;
      map(property, fedIdMapping);
    }
  }

  public void removed(Property property, BValue oldValue, Context context) {
    if (!isRunning()) {
      return;
    }
    if (oldValue instanceof BAbstractTrustMapping) {
      BAbstractTrustMapping fedIdMapping = (BAbstractTrustMapping) oldValue;
      unmap(property, fedIdMapping.getAppId());
    }
  }

  private void map(Property property, BAbstractTrustMapping fedIdMapping) {
    if (property == null || fedIdMapping == null || fedIdMapping.getAppId().isEmpty()) {
      return;
    }
    String appId = fedIdMapping.getAppId();
    BAbstractTrustMapping existingMapping = byAppId.get(appId);
    if (existingMapping != null) {
      log.warning(() -> String.format("Duplicate trust mapping of appId %s from %s to %s rejected", appId, existingMapping, fedIdMapping));
      fedIdMapping.set(BAbstractTrustMapping.appId, BString.make(""), CloudLinkUtils.fallbackContext);
      return;
    }

    byProperty.put(property, fedIdMapping.getAppId());
    byAppId.put(fedIdMapping.getAppId(), fedIdMapping);
  }

  private void unmap(Property property, String appId) {
    if (property == null || appId.isEmpty()) {
      return;
    }
    byProperty.remove(property);
    byAppId.remove(appId);
  }

  @Override
  public void spy(SpyWriter out) throws Exception {
    super.spy(out);
    out.startProps();
    out.trTitle("CloudTrustManager", 2);
    {
      out.startTable(true);
      out.trTitle("App Ids Mapped By Property", 2);
      out.w("<tr>").th("Trust Mapping Property").th("App Id").w("</tr>\n");
      byProperty.forEach(out::tr);
      out.endTable();
    }
    {
      out.startTable(true);
      out.trTitle("App Id Mappings", 2);
      out.w("<tr>").th("App Id").th("Trust Mapping").w("</tr>\n");
      byAppId.forEach((appId, fedIdMapping) -> out.tr(appId, spyString(fedIdMapping)));
      out.endTable();
    }
    out.endProps();
  }

  private static final String TRUST_MAPPING_DISABLED = "Trust mapping disabled";
  private static final String NULL_MAPPING = "NULL";

  private static String spyString(BAbstractTrustMapping fedIdMapping) {
    if (fedIdMapping == null) {
      return NULL_MAPPING;
    }
    if (fedIdMapping.getKeyResolver() == null) {
      return TRUST_MAPPING_DISABLED;
    }
    return "expectedJwtAudience:" + fedIdMapping.getExpectedJwtAudience() +
        "; expectedJwtIssuer:" + fedIdMapping.getExpectedJwtIssuer() +
        "; keyResolver:" + fedIdMapping.getKeyResolver();
  }

  private final Map<Property, String> byProperty = new HashMap<>();
  private final Map<String, BAbstractTrustMapping> byAppId = new HashMap<>();

  private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("cloudLink.security");
}
