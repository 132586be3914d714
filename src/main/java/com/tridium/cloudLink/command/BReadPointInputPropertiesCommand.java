package com.tridium.cloudLink.command;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.msg.PointInputResult;

import java.util.Arrays;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BReadPointInputPropertiesCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BReadPointInputPropertiesCommand.class);

  private static final int[] PRIORITY_ORDINALS;

  static {
    // keep the sixteen ordinals that follow the first entry of the range
    int[] priorityOrdinals = BPriorityLevel.DEFAULT.getRange().getOrdinals();
    PRIORITY_ORDINALS = Arrays.copyOfRange(priorityOrdinals, 1, 17);
  }
  private static final String PROPERTY_MESSAGE = "Could not obtain input property for message id %s and point %s with id %s for priority %s.";

  protected TreeMap<BPriorityLevel, PointInputResult> getInputProperties(String messageId, String pointId, Context cx) {
    if(pointId == null || pointId.isEmpty()) return null;

    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if(point == null) return null;

    // Check that this point is licensed
    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("ReadPointInputPropertiesCommand: point %s not licensed", pointId));
      return null;
    }

    if(!(point instanceof BIWritablePoint) || !CloudLinkUtils.isPointReadAllowed(point, cx)) return null;

    BIWritablePoint wrtPt = point.as(BIWritablePoint.class);
    TreeMap<BPriorityLevel, PointInputResult> inputs = new TreeMap<>();

    for (int ordinal : PRIORITY_ORDINALS) {
      BPriorityLevel priorityLevel = BPriorityLevel.make(ordinal);
      try {
        BStatusValue inStatusValue = wrtPt.getInStatusValue(priorityLevel);

        if (inStatusValue != null) {

          // Get PointInput property
          Property inProp = wrtPt.getInProperty(priorityLevel);
          if(inProp != null) {
            BAbsTime expiration = BAbsTime.NULL;
            String source = "";

            // Obtain the information needed to calc the source.
            if(priorityLevel.equals(BPriorityLevel.level_8)) {
              // If level_8, set expiration to Override Expiration property
              expiration = getOverrideExpiration(point).orElse(BAbsTime.NULL);
            } else {
              Optional<BCloudWriteInfo> writeInfoOpt = getCloudWriteInfo(point, ordinal);

              if(writeInfoOpt.isPresent()) {
                BCloudWriteInfo writeInfo = writeInfoOpt.get();
                expiration = writeInfo.getExpiration();
                source = writeInfo.getSource();
              } else {
                source = getSourceCloudId(point, inProp).orElse(BString.DEFAULT).toString();
              }
            }
            inputs.put(priorityLevel, new PointInputResult(inStatusValue, expiration, source));
          }
        }
      }
      catch (Exception ex) {
        log.log(Level.FINEST, String.format(PROPERTY_MESSAGE, messageId, point.getDisplayName(cx), TagUtil.getCloudId(point), priorityLevel), log.isLoggable(Level.FINE) ? ex : null);
      }
    }

    // Check for fallback
    BValue fallbackValue = point.get("fallback");

    if(fallbackValue instanceof BStatusValue) {
      BStatusValue fallBackStatusValue = (BStatusValue)fallbackValue.as(BStatusValue.class);
      Property fallbackProp = fallBackStatusValue.getPropertyInParent();

      if(fallbackProp != null) {
        String source = getSourceCloudId(point, fallbackProp).orElse(BString.DEFAULT).toString();
        inputs.put(BPriorityLevel.fallback, new PointInputResult(fallBackStatusValue, BAbsTime.NULL, source));
      }
    }

    return inputs;
  }

  private static Optional<BCloudWriteInfo> getCloudWriteInfo(BControlPoint point, int priority) {
    String cloudWriteInfoName = BWritePointCommand.getCloudWriteNameForPriority(String.valueOf(priority));
    BValue value = point.get(cloudWriteInfoName);

    if(value instanceof BCloudWriteInfo) {
      return Optional.of(value.as(BCloudWriteInfo.class));
    }

    return Optional.empty();
  }

  private static Optional<BAbsTime> getOverrideExpiration(BControlPoint point) {
    BValue value = point.get("overrideExpiration");

    if(value instanceof BAbsTime) {
      return Optional.of(value.as(BAbsTime.class));
    }

    return Optional.empty();
  }

  protected Optional<BIDataValue> getSourceCloudId(BControlPoint point, Property inputProperty) {
    // getLinks returns inbound and outbound links; use the first inbound one whose source has a cloud id
    return Arrays.stream(point.getLinks(inputProperty))
            .filter(l -> l.isInbound() && TagUtil.hasCloudId(l.getSourceComponent()))
            .findFirst()
            .flatMap(l -> TagUtil.getCloudId(l.getSourceComponent()));
  }
}
