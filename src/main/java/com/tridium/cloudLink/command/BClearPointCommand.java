package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for clear point commands.
 *
 */
@NiagaraType
public abstract class BClearPointCommand
    extends BCommand
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BClearPointCommand.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // Name of the point action that sets the point back to auto.
  public static final String AUTO = "auto";

  public static final String MSG_TEMPLATE = "ClearPointCommand: %s [cloud id %s], %s command [msg id %s]";

  /**
   * Reset the write property value of the point on the priority level provided.
   *
   * @param messageId
   * the unique identifier for this command
   * @param pointId
   * ID for the point in cloud service
   * @param priority
   * point priority to clear
   * @param cx
   * current execution context
   * @return true if the command was successful, else false.
   */
  protected boolean clearPoint(String messageId, String pointId, int priority, Context cx) {
    if (priority < 2 || priority > 16) {
      log.info("Attempt to clear point with invalid priority, aborting " + messageId);
      return false;
    }
    final BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point == null) {
      return false;
    }

    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("ClearPointCommand: point %s not licensed", pointId));
      return false;
    }

    // users without permission should not write
    if (!CloudLinkUtils.isPointWriteAllowed(point, cx)) {
      log.info("Insufficient permissions to clear point, aborting "+ messageId);
      return false;
    }

    if (priority == 8) {
      // Priority 8 clears are always associated with auto, and are handled
      // differently than any other clear point operation.
      final Optional<BIDataValue> levelsDvOpt = point.tags().get(CloudLinkConstants.WRITABLE_LEVELS);
      if (levelsDvOpt.isPresent() && levelsDvOpt.get() instanceof BString) {
        final String levels = ((BString) levelsDvOpt.get().as(BString.class)).getString().trim();
        final String[] levelValues = levels.split(",");
        final List<String> levelList = Stream.of(levelValues).map(String::trim).filter(x -> x.length() > 0).collect(Collectors.toList());
        if (!levelList.contains(Integer.toString(priority))) {
          log.info(() -> String.format(MSG_TEMPLATE, String.format("Not permitted at priority %s as it's not in tag %s for point", priority, "nc:writableLevels"), pointId, "aborting", messageId));
          return false;
        }
        final Action action = point.getAction(AUTO);
        try {
          point.invoke(action, null, cx);
          actionLog.config(() ->
              String.format("Message id %s: point id %s cleared at manual auto by %s", messageId, pointId, cx.getUser().getUsername()));
        } catch(final ActionInvokeException | LocalizableRuntimeException e) {
          log.fine(() ->
              String.format(MSG_TEMPLATE, "Auto action failed: " + e.getMessage(), pointId, "aborting", messageId));
          return false;
        }
      } else {
        log.info(() -> String.format(MSG_TEMPLATE, String.format("Not permitted, missing %s tag or it's not a string type for point", "nc:writableLevels"), pointId, "aborting", messageId));
        return false;
      }
    } else {
      String targetName = "In" + priority;
      String name = "cloudWrite" + targetName;
      Property property = point.getProperty(name);
      if (property != null) {
        BValue value = point.get(property);
        if (value instanceof BCloudWriteInfo) {
          BCloudWriteInfo cloudWriteInfo = (BCloudWriteInfo)value;
          cloudWriteInfo.doClearCloudWrite();
          actionLog.config(() ->
              String.format("Message id %s: point id %s is being cleared at %s by %s", messageId, pointId, targetName, cx.getUser().getUsername()));
        } else {
          log.info(() -> String.format("Unexpected object type %s in cloud write property %s", value.getType().getDisplayName(null), messageId));
          return false;
        }
      } else {
        log.info("Attempt to clear point at priority level that is not set " + messageId);
        return false;
      }
    }
    return true;
  }
}
