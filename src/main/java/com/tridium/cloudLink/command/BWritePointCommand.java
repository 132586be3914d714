package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.control.util.BBooleanOverride;
import javax.baja.control.util.BEnumOverride;
import javax.baja.control.util.BNumericOverride;
import javax.baja.control.util.BOverride;
import javax.baja.control.util.BStringOverride;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BIStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BConversionLink;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

/**
 * Base class for command writing a point
 *
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "defaultPriority",
                type = "BPriorityLevel",
                defaultValue = "BPriorityLevel.level_16",
                flags = 7
        ),
        @NiagaraProperty(
                name = "defaultPriorityLevel",
                type = "BCommandablePriorityLevel",
                defaultValue = "BCommandablePriorityLevel.level_16"
        ),
        @NiagaraProperty(
                name = "defaultDuration",
                type = "BRelTime",
                defaultValue = "BRelTime.makeMinutes(15)",
                facets = @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(1)")
        ),
        @NiagaraProperty(
                name = "acceptWritesOutsideFacetsRange",
                type = "boolean",
                defaultValue = "false"
        )
})
public abstract class BWritePointCommand
  extends BCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  @Generated
  public static final Property defaultPriority = newProperty(7, BPriorityLevel.level_16, null);
  @Generated
  public BPriorityLevel getDefaultPriority() { return (BPriorityLevel)get(defaultPriority); }
  @Generated
  public void setDefaultPriority(BPriorityLevel v) { set(defaultPriority, v, null); }

  @Generated
  public static final Property defaultPriorityLevel = newProperty(0, BCommandablePriorityLevel.level_16, null);
  @Generated
  public BCommandablePriorityLevel getDefaultPriorityLevel() { return (BCommandablePriorityLevel)get(defaultPriorityLevel); }
  @Generated
  public void setDefaultPriorityLevel(BCommandablePriorityLevel v) { set(defaultPriorityLevel, v, null); }

  @Generated
  public static final Property defaultDuration = newProperty(0, BRelTime.makeMinutes(15), BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1)));
  @Generated
  public BRelTime getDefaultDuration() { return (BRelTime)get(defaultDuration); }
  @Generated
  public void setDefaultDuration(BRelTime v) { set(defaultDuration, v, null); }

  @Generated
  public static final Property acceptWritesOutsideFacetsRange = newProperty(0, false, null);
  @Generated
  public boolean getAcceptWritesOutsideFacetsRange() { return getBoolean(acceptWritesOutsideFacetsRange); }
  @Generated
  public void setAcceptWritesOutsideFacetsRange(boolean v) { setBoolean(acceptWritesOutsideFacetsRange, v, null); }

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated  
  public static final Type TYPE = Sys.loadType(BWritePointCommand.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final String OVERRIDE_ACTION = "override";
  private static final String ACTIVE_ACTION = "active";
  private static final String INACTIVE_ACTION = "inactive";
  public static final String MSG_TEMPLATE = "WritePointCommand: %s [cloud id %s], %s command [msg id %s]";

  @Override
  public void started() throws Exception
  {
    super.started();
    int level = getDefaultPriority().getOrdinal();
    if ((level > 1) && (level < 16))
    {
      setDefaultPriorityLevel(BCommandablePriorityLevel.make(level));
    }
  }

  protected boolean writePoint(String messageId, String pointId, Object objValue, int priority, BRelTime duration, String source, Context cx)
  {
    if (source == null)
    {
      // A write command is only executed when a user source is given.
      log.info(() ->
          String.format(MSG_TEMPLATE,
              "Source not provided for point",
              pointId,
              "aborting",
              messageId));
      return false;
    }

    // see if point exists
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point == null)
      return false;

    // check if the point is licensed
    if (!isLicensed(point))
    {
      liclog.warning(() -> String.format("WritePointCommand: point %s not licensed", pointId));
      return false;
    }

    // check if user has permission to write
    if (!CloudLinkUtils.isPointWriteAllowed(point, cx))
    {
      log.info(() ->
          String.format(MSG_TEMPLATE,
              "Insufficient permissions for point",
              pointId,
              "aborting",
              messageId));
      return false;
    }

    // A point that is not writable may only be overridden at P8, and only
    // if it has the matching override action.
    if (!(point instanceof BIWritablePoint))
    {
      // The write was not attempted at P8.
      if (priority != 8)
      {
        log.info(() ->
          String.format(MSG_TEMPLATE,
              String.format("Not permitted at priority %s for point", priority),
              pointId,
              "aborting",
              messageId));
        return false;
      }
      // We're attempting a write at P8 on a point that is not writable.
      // Let the write through if the override action is available.
      String actionName = OVERRIDE_ACTION;
      if (point instanceof BBooleanPoint)
      {
        boolean value = Boolean.parseBoolean(String.valueOf(objValue));
        actionName = value ? ACTIVE_ACTION : INACTIVE_ACTION;
      }
      Action action = point.getAction(actionName);
      if (action == null)
      {
        log.info(() ->
          String.format(MSG_TEMPLATE,
              "Not permitted for read-only point",
              pointId,
              "aborting", messageId));
        return false;
      }
    }

    // a priority of 0 means the default priority level is used,
    // otherwise the requested priority must be in range.
    String cmdPriority;
    if (priority == 0)
    {
      cmdPriority = Integer.toString(getDefaultPriorityLevel().getOrdinal());
    }
    else if ((priority >= 2) && (priority <= 16))
    {
      cmdPriority = Integer.toString(priority);
    }
    else
    {
      // invalid priority. fail.
      log.info(() ->
          String.format(MSG_TEMPLATE,
              "Requested priority " + priority + " is out of range",
              pointId,
              "aborting",
              messageId));
      return false;
    }

    // check writableLevels tag for existence and validity and that the requested level is valid.
    Optional<BIDataValue> levelsDvOpt = point.tags().get(CloudLinkConstants.WRITABLE_LEVELS);
    if (levelsDvOpt.isPresent() &&
        levelsDvOpt.get() instanceof BString)
    {
      String levels = levelsDvOpt.get().as(BString.class).getString().trim();
      String[] levelValues = levels.split(",");
      if (!Stream.of(levelValues)
          .map(String::trim)
          .filter(x -> !x.isEmpty())
          .collect(Collectors.toList()).contains(cmdPriority))
      {
        // Requested level not supported
        log.info(() ->
            String.format(MSG_TEMPLATE,
                String.format("Not permitted at priority %s as it's not in tag %s for point", cmdPriority, "nc:writableLevels"),
                pointId,
                "aborting",
                messageId));
        return false;
      }
    }
    else
    {
      // missing writableLevels tag or this is not a string type...give up
      log.info(() ->
        String.format(MSG_TEMPLATE,
            String.format("Not permitted, missing %s tag or it's not a string type for point", "nc:writableLevels"),
            pointId,
            "aborting",
            messageId));
      return false;
    }

    // Requested level is valid. Write the value into the appropriate slot (cloudWriteInN)
    // with the provided user source and the specified duration (or the
    // default duration if one was not provided or it's not positive).
    BRelTime cmdDuration;
    if ((duration == null) || (duration.getMillis() <= 0))
    {
      cmdDuration = getDefaultDuration();
      log.config(() ->
        String.format(MSG_TEMPLATE,
          "Duration was not provided or invalid, using default duration for point",
          pointId,
          "for",
          messageId));
    }
    else
    {
      // we'll use the value we got in the WriteMessage
      cmdDuration = duration;
    }

    // We will only check for maxWriteDuration if the write is NOT at P8.
    // if it is, maxWriteDuration doesn't apply.
    if (!"8".equals(cmdPriority))
    {
      Optional<BIDataValue> maxDuration = point.tags().get(CloudLinkConstants.MAX_WRITE_DURATION);
      if (maxDuration.isPresent())
      {
        BIDataValue dataValue = maxDuration.get();
        if (dataValue instanceof BRelTime)
        {
          BRelTime maxWriteDuration = (BRelTime) dataValue;
          if (maxWriteDuration.getMillis() > 0)
          {
            if (cmdDuration.getMillis() > maxWriteDuration.getMillis())
            {
              // Limit the effective duration to the value defined in the maxWriteDuration tag.
              cmdDuration = maxWriteDuration;
            }
          }
        }
      }
    }

    // set up info and its value
    boolean result = true;
    BCloudWriteInfo writeInfo = new BCloudWriteInfo();
    BFacets facets = point.getFacets();
    if (objValue instanceof Number)
    {
      double dval = ((Number) objValue).doubleValue();
      if (!checkValueAgainstMinMaxFacets(dval, facets))
      {
        log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", dval, point.getSlotPath()));
        return false;
      }
      writeInfo.setValue(BDouble.make(dval));
    }
    else if (objValue instanceof String)
    {
      // string types are handled differently depending on if it's an enum point
      // or not. if not an enum we basically assume it's a string value, just
      // set it as a BString
      if (point instanceof BEnumPoint)
      {
        // this is an enum point. see if we can set it directly from a
        // numeric value encoded as a string.
        Double numVal = null;
        try
        {
          numVal = Double.parseDouble((String) objValue);
        }
        catch (NumberFormatException e)
        {
          // Ignore this. We'll handle it later.
        }

        if (numVal == null)
        {
          // it's not a number, try to set it by name
          try
          {
            int ival = ((BEnumPoint) point).getEnum().getRange().get((String) objValue).getOrdinal();
            if (!checkValueAgainstMinMaxFacets(ival, facets))
            {
              log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", ival, point.getSlotPath()));
              return false;
            }
            writeInfo.setValue(BDouble.make(ival));
          }
          catch (InvalidEnumException ex)
          {
            // not an enum name either, so fail.
            writeInfo.setValue(BString.make((String) objValue));
            log.log(Level.CONFIG, String.format(MSG_TEMPLATE,
                "Unable to convert string to enum for point",
                pointId,
                "for",
                messageId),
                log.isLoggable(Level.FINE) ? ex.getMessage(): null);
            return false;
          }
        }
        else
        {
          if (!checkValueAgainstMinMaxFacets(numVal, facets))
          {
            Double finalNumVal = numVal;
            log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", finalNumVal, point.getSlotPath()));
            return false;
          }
          writeInfo.setValue(BDouble.make(numVal));
        }
      }
      else if (point instanceof BNumericPoint)
      {
        // try to convert from string in case it's a double in string form
        try
        {
          double dval = Double.parseDouble((String) objValue);
          if (!checkValueAgainstMinMaxFacets(dval, facets))
          {
            log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", dval, point.getSlotPath()));
            return false;
          }
          writeInfo.setValue(BDouble.make(dval));
        }
        catch (NumberFormatException e)
        {
          // not a number, fail
          log.log(Level.CONFIG, String.format(MSG_TEMPLATE,
              "Unable to convert string to number for point",
              pointId,
              "for",
              messageId),
              log.isLoggable(Level.FINE) ? e.getMessage() : null);
          return false;
        }
      }
      else
      {
        // treat like any other string...it's nothing we know about, so just
        // set it the easiest way.
        String sval = (String) objValue;
        if (!checkValueAgainstMinMaxFacets(sval.length(), facets))
        {
          log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", sval, point.getSlotPath()));
          return false;
        }
        writeInfo.setValue(BString.make(sval));
      }
    }
    else if (objValue instanceof Boolean)
    {
      writeInfo.setValue(BBoolean.make((Boolean) objValue));
    }
    else if (objValue instanceof BValue)
    {
      // Just set it
      writeInfo.setValue((BValue) objValue);
    }
    else
    {
      // Use its string form
      String sval = objValue.toString();
      if (!checkValueAgainstMinMaxFacets(sval.length(), facets))
      {
        log.info(() -> String.format("Write value %s rejected as outside allowed facets range for point %s", sval, point.getSlotPath()));
        return false;
      }
      writeInfo.setValue(BString.make(sval));
    }
    // set the source and calculate writeInfo expiration.
    writeInfo.setSource(source);
    writeInfo.setExpiration(BAbsTime.now().add(cmdDuration));

    String targetName = getTargetName(cmdPriority);
    Type writeType = writeInfo.getValue().getType();
    Type targetType;
    if (point instanceof BIWritablePoint)
    {
      targetType = point.getProperty(targetName).getType();
    }
    else
    {
      // point is an output point and only permitted for an override at P8
      targetType = point.getOutProperty().getType();
    }

    Registry registry = Sys.getRegistry();
    TypeInfo[] adapters = registry.getAdapters(writeType.getTypeInfo(), targetType.getTypeInfo());
    BConverter converter = null;

    for (int i = adapters.length - 1; i >= 0; i--)
    {
      if (registry.isAgent(adapters[i], BConversionLink.TYPE.getTypeInfo()))
      {
        converter = (BConverter) adapters[i].getInstance();
        break;
      }
    }

    if (Integer.parseInt(cmdPriority) == 8)
    {
      BValue writeValue = writeInfo.getValue();
      BObject convertedObject;
      if (converter != null)
      {
        convertedObject = converter.convert(writeInfo.getValue().asValue(), targetType.getInstance());
      }
      else
      {
        convertedObject = writeValue;
      }

      BValue convertedValue = convertedObject instanceof BIStatusValue ? ((BIStatusValue) convertedObject).getStatusValue().getValueValue() : (BValue) convertedObject;
      BOverride override = makeOverride(point, convertedValue);
      String actionName = OVERRIDE_ACTION;
      if (point instanceof BBooleanPoint)
      {
        actionName = ((BBooleanOverride) override).getValue() ? ACTIVE_ACTION : INACTIVE_ACTION;
      }
      Action action = point.getAction(actionName);
      override.setDuration(cmdDuration);

      try
      {
        point.invoke(action, override, cx);
        actionLog.config(() ->
            String.format("Message id %s: point id %s override set to %s by %s",
                messageId,
                pointId,
                writeInfo.getValue().toString(),
                cx.getUser().getUsername()));
      }
      catch (ActionInvokeException | LocalizableRuntimeException e)
      {
        log.fine(() ->
            String.format(MSG_TEMPLATE,
               "Override action failed: " + e.getMessage(),
               pointId,
               "aborting",
               messageId));
        result = false;
      }
    }
    else
    {
      String name = getCloudWriteNameForTarget(targetName);
      // Synchronize on the point while adding or replacing the write slot
      synchronized (point)
      {
        Property property = point.getProperty(name);
        if (property == null)
        {
          point.add(name, writeInfo, 3);
        }
        else
        {
          point.set(property, writeInfo);
        }
      }
      BValue propVal;

      if (converter != null)
      {
        propVal = new BConversionLink(writeInfo.getHandleOrd(), "value", targetName, true, converter);
      }
      else
      {
        propVal = new BLink(writeInfo.getHandleOrd(), "value", targetName, true);
      }
      if (point.getProperty("writeLink" + capitalize(targetName)) != null) point.remove("writeLink" + capitalize(targetName));
      point.add("writeLink" + capitalize(targetName), propVal, 2);

      // log the write attempt
      actionLog.config(() ->
          String.format("WritePointCommand message id %s: point id %s is being set to %s at %s by %s",
              messageId,
              pointId,
              writeInfo.getValue().toString(),
              targetName,
              cx.getUser().getUsername()));

      // and add a ticket to remove the write...if a duration was specified.
      if (cmdDuration.getMillis() > 0)
      {
        writeInfo.makeTicket();
      }
    }

    return result;
  }

  protected BOverride makeOverride(BControlPoint point, BObject writeValue)
  {
    if (point instanceof BNumericPoint)
    {
      if (writeValue instanceof BNumber)
        return new BNumericOverride(((BNumber) writeValue).getDouble());
      else
        return new BNumericOverride(BDouble.make(writeValue.toString()).getDouble());
    }
    else if (point instanceof BBooleanPoint)
    {
      return new BBooleanOverride(BBoolean.decode(writeValue.toString()));
    }
    else if (point instanceof BEnumPoint)
    {
      BEnumOverride override = new BEnumOverride();
      if (writeValue instanceof BDynamicEnum)
      {
        override.setValue((BDynamicEnum) writeValue);
        return override;
      }
      throw new IllegalArgumentException("Cannot parse enum from value " + writeValue.toString());
    }
    else
    {
      return new BStringOverride(writeValue.toString());
    }
  }

  private boolean checkValueAgainstMinMaxFacets(double dval, BFacets facets)
  {
    return getAcceptWritesOutsideFacetsRange() ||
        !((dval > facets.getd(BFacets.MAX, Double.MAX_VALUE)) ||
            (dval < facets.getd(BFacets.MIN, -Double.MAX_VALUE)));
  }

  private boolean checkValueAgainstMinMaxFacets(int ival, BFacets facets)
  {
    return getAcceptWritesOutsideFacetsRange() ||
        !(ival > facets.geti(BFacets.MAX, Integer.MAX_VALUE) ||
            (ival < facets.geti(BFacets.MIN, Integer.MIN_VALUE)));
  }

  private static String capitalize(String name)
  {
    char[] chars = name.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    return new String(chars);
  }

  private static String getTargetName(String priority)
  {
    return "in" + priority;
  }

  private static String getCloudWriteNameForTarget(String targetName)
  {
    return "cloudWrite" + capitalize(targetName);
  }

  public static String getCloudWriteNameForPriority(String priority) {
    return getCloudWriteNameForTarget(getTargetName(priority));
  }
}
