package com.tridium.cloudLink.tag;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.units.BUnit;

@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "facetKey", type = "String", defaultValue = ""), @NiagaraProperty(name = "tagNamespace", type = "String", defaultValue = "BString.make(NIAGARA_TAG_DICTIONARY_NS)")})
public class BFacetTag extends BTagInfo {
   private static final String NIAGARA_TAG_DICTIONARY_NS = "n";

   public BIDataValue getDefaultValue() {
      return BString.DEFAULT;
   }

   public Tag getTag(Entity entity) {
      BFacets facets = null;
      BIDataValue facetValue = null;

      try {
         if (entity instanceof BControlPoint) {
            BControlPoint point = (BControlPoint)entity;
            facets = point.getFacets();
         } else if (entity instanceof BHistoryImport) {
            // imported histories keep their facets on the history record
            if (Sys.getStation() != null) {
               BHistoryService histService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
               BHistoryDatabase histDb = null;
               if (histService != null) {
                  histDb = histService.getDatabase();
               }

               if (histDb != null) {
                  HistorySpaceConnection histDbConn = histDb.getDbConnection(null);
                  Throwable primary = null;

                  try {
                     BHistoryImport histImport = (BHistoryImport)entity;
                     BHistoryId histId = histImport.getHistoryId().fromShorthand(histImport.getDevice().getName());
                     BIHistory hist = histDbConn.getHistory(histId);
                     if (hist != null) {
                        BValue valueFacets = hist.get("valueFacets");
                        if (valueFacets instanceof BFacets) {
                           facets = (BFacets)valueFacets;
                        }
                     }
                  } catch (Throwable t) {
                     primary = t;
                     throw t;
                  } finally {
                     if (histDbConn != null) {
                        if (primary != null) {
                           try {
                              histDbConn.close();
                           } catch (Throwable closeError) {
                              primary.addSuppressed(closeError);
                           }
                        } else {
                           histDbConn.close();
                        }
                     }

                  }
               }
            }
         } else if (entity instanceof BHistoryExt) {
            BControlPoint parentPoint = ((BHistoryExt)entity).getParentPoint();
            if (parentPoint != null) {
               facets = parentPoint.getFacets();
            }
         }

         if (facets == null) {
            return null;
         }

         facetValue = (BIDataValue)facets.get(this.getFacetKey());
         if (!this.isMeaningfulFacet(facetValue)) {
            return null;
         }

         if ("range".equals(this.getFacetKey())) {
            BEnumRange range = (BEnumRange)facetValue;
            return new Tag(Id.newId(this.getTagNamespace(), this.getFacetKey()), BString.make(SlotPath.unescape(range.encodeToStringExpanded())));
         }

         return new Tag(Id.newId(this.getTagNamespace(), this.getFacetKey()), facetValue);
      } catch (IOException e) {
         CloudLinkTagUtil.log.info(String.format("Could not encode tag value %s for tag %s on %s: %s", facetValue, this.getFacetKey(), entity, e.getMessage()));
         return null;
      }
   }

   protected boolean isMeaningfulFacet(BIDataValue value) {
      if (value == null) {
         return false;
      } else if (value instanceof BUnit) {
         return !((BUnit)value).isNull();
      } else if (value instanceof BString) {
         return !value.equals(BString.DEFAULT);
      } else {
         if (value instanceof BEnumRange) {
            BEnumRange enumRange = (BEnumRange)value;
            if (enumRange.isNull()) {
               return false;
            }
         }

         return true;
      }
   }

   @Generated(
      value = "a279592ad2208ee64e981fa59e8156a3b4d53e75117a58a0c69b1516938dc0e1",
      comments = "Generated by BTypeAdjuster"
   )
   public static final Property facetKey = newProperty(0, "", (Context)null);

   @Generated(
      value = "b56e863e67f8425f6559745b5dd068acc75331d45e75684e2ab96369df0bd7c3",
      comments = "Generated by BTypeAdjuster"
   )
   public String getFacetKey() {
      return this.getString(facetKey);
   }

   @Generated(
      value = "edd70b6b60d669c74247ca598fda5833f0a5fcd8c39bbb3d20f5d85cafa9f17c",
      comments = "Generated by BTypeAdjuster"
   )
   public void setFacetKey(String v) {
      this.setString(facetKey, v, (Context)null);
   }

   @Generated(
      value = "282cb3b48c7f741e34e98b73f7a6e0b6025e6eb2dd56b55e5c0c930d8e938480",
      comments = "Generated by BTypeAdjuster"
   )
   public static final Property tagNamespace = newProperty(0, BString.make("n"), (Context)null);

   @Generated(
      value = "cec0a54e979a146050734653df4e463ae09269c1308d31266cc125f87e57665e",
      comments = "Generated by BTypeAdjuster"
   )
   public String getTagNamespace() {
      return this.getString(tagNamespace);
   }

   @Generated(
      value = "ab0806663fc57a4ba9b799dc132b653b025e70eb7a3df3ad707ce0a219f017e3",
      comments = "Generated by BTypeAdjuster"
   )
   public void setTagNamespace(String v) {
      this.setString(tagNamespace, v, (Context)null);
   }

   @Generated(
      value = "f4754bc888bc1d9b0336a99ca2d700980c39b557bf2456e489419d42c0e078c3",
      comments = "Generated by BComponentModelAdjuster"
   )
   public BFacetTag() {
   }

   @Generated(
      value = "88d7e13c514fb113ee7479d244bbf65aa970dcffa2343dc9b0fc97524c4b689b",
      comments = "Generated by BTypeAdjuster"
   )
   public Type getType() {
      return TYPE;
   }

   @Generated(
      value = "6cf2660beaea4e38458c03997be52fc9bdf47d874a928ac48d2ee8f7d37a8270",
      comments = "Generated by BTypeAdjuster"
   )
   public static final Type TYPE = Sys.loadType(BFacetTag.class);
   public static final String VALUE_FACETS = "valueFacets";
}
