package com.tridium.cloudLink.tag;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.command.BCloudWriteInfo;
import com.tridium.tagdictionary.condition.BIsTypeCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.data.BIDataValue;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * The tag lists the priority levels of a point that are free for writing, as integers delimited by SEPARATOR.
 * <p>
 * For a BIWritablePoint the levels 2..16 are checked; a level is left out when its input is null, when it has
 * an inbound link or when it is excluded. For any other overridable control point the list is level 8.
 * No tag is returned for entities without a cloud id.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "strict",
    type = "boolean",
    defaultValue = "false",
    flags = 7
  ),

  @NiagaraProperty(
    name = "excluded",
    type = "BString",
    defaultValue = "BString.DEFAULT"
  ),

  @NiagaraProperty(
    name = "validity",
    type = "BTagRuleCondition",
    defaultValue = "new BIsTypeCondition(BIWritablePoint.TYPE)",
    flags = 3,
    override = true
  )
})
public class BWritablePriorityLevelsTag extends BTagInfo implements IPropertyValidator
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "strict"

  /**
   * Slot for the {@code strict} property.
   * When true, a level that is linked or excluded drops all levels collected before it.
   * @see #getStrict
   * @see #setStrict
   */
  @Generated
  public static final Property strict = newProperty(7, false, null);

  /**
   * Get the {@code strict} property.
   * @see #strict
   */
  @Generated
  public boolean getStrict() { return getBoolean(strict); }

  /**
   * Set the {@code strict} property.
   * @see #strict
   */
  @Generated
  public void setStrict(boolean v) { setBoolean(strict, v, null); }

  //endregion Property "strict"

  //region Property "excluded"

  /**
   * Slot for the {@code excluded} property.
   * Comma separated list of priority levels (2..16) that are never reported as writable.
   * @see #getExcluded
   * @see #setExcluded
   */
  @Generated
  public static final Property excluded = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code excluded} property.
   * @see #excluded
   */
  @Generated
  public String getExcluded() { return getString(excluded); }

  /**
   * Set the {@code excluded} property.
   * @see #excluded
   */
  @Generated
  public void setExcluded(String v) { setString(excluded, v, null); }

  //endregion Property "excluded"

  //region Property "validity"

  /**
   * Slot for the {@code validity} property.
   */
  @Generated
  public static final Property validity = newProperty(3, new BIsTypeCondition(BIWritablePoint.TYPE), null);

  //endregion Property "validity"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BWritablePriorityLevelsTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  @Override
  public Tag getTag(Entity entity) {
    if (!TagUtil.hasCloudId((BIEntity)entity)) {
      return null;
    }

    List<String> levels = new ArrayList<>();
    List<Integer> xlist = new ArrayList<>();

    if (!getExcluded().isEmpty()) {
      xlist = Arrays.stream(getExcluded().split(",")).map(Integer::parseInt).collect(Collectors.toList());
    }
    
    if (entity instanceof BIWritablePoint) {
      BIWritablePoint pt = (BIWritablePoint)entity;
      for (int i = 2; i <= 16; i++) { // level 1 is never reported
        BPriorityLevel priorityLevel = staticLevels[i];
        try {
          BStatusValue inStatusValue = pt.getInStatusValue(priorityLevel);
          if (inStatusValue != null) {
            Property inProp = pt.getInProperty(priorityLevel);
            BLink[] links = ((BComponent)pt).getLinks(inProp);
            Optional<BLink> link = Arrays.stream(links).filter(l -> isUsed(l)).findFirst();
            if (link.isPresent() || xlist.contains(i)) { // this level is already being used or excluded
              if(getStrict()) {
                levels.clear();
              }
            } else {
              // level 6 is skipped for boolean points
              if((entity instanceof BIBoolean) && i == 6) {
                continue;
              }
              levels.add(String.valueOf(i));
            }
          }
        } catch (RuntimeException e) {
          log.finest(String.format("Cannot access priority level %d of writable %s.", i, pt));
        }
      }
    } else if (entity instanceof BControlPoint) {
      BControlPoint pt = (BControlPoint)entity;
      if (BMaxOverrideTag.isOverridable(pt)) {
        if (!xlist.contains(8)) {
          // override is always priority 8
          levels.add("8");
        }
      }
    }

    return new Tag(getTagId(), BString.make(String.join(SEPARATOR, levels)));
  }
  
  
  //region IPropertyValidator Implementations
  
  public IPropertyValidator getPropertyValidator(Property property, Context context) {
    log.finest(() -> "Validating single property " + property.getDefaultDisplayName(context));
    // validate the excluded property only outside of proxy component spaces
    BComponentSpace compSpace = this.getParentComponent().getComponentSpace();
    if (property.getName().equals(excluded.getName()) && (compSpace == null || !compSpace.isProxyComponentSpace())) {
      return this;
    }
    return null;
  }
  
  public IPropertyValidator getPropertyValidator(Property[] properties, Context context) {
    log.finest(() -> {
      StringBuilder logMsgBuilder = new StringBuilder();
      logMsgBuilder.append("Validating multiple properties: ");
      for (Property p : properties) {
        logMsgBuilder.append(" property: ");
        logMsgBuilder.append(p.getDefaultDisplayName(context));
      }
      return logMsgBuilder.toString();
    });
    BComponentSpace compSpace = this.getParentComponent().getComponentSpace();
    if (compSpace != null && compSpace.isProxyComponentSpace()) {
      return null;
    }
    return this;
  }
  
  /**
   * Validates the proposed excluded list. Throws a LocalizableRuntimeException if it is invalid.
   */
  public void validateSet(Validatable validatable, Context context) {
    BString newValue = (BString)(validatable.getProposedValue(excluded));
    try {
      String v = newValue.encodeToString();
      if (v.isEmpty()) {
        return;
      }
      List<Integer> levels = Arrays.stream(v.split(",")).map(Integer::parseInt).collect(Collectors.toList());
      for (Integer l : levels) {
        if (l >= 2 && l <= 16) {
          continue;
        }
        throw new IllegalArgumentException("Illegal level " + l);
      }
    } catch (IOException | IllegalArgumentException e) {
      log.warning("Invalid format of priority level list: " + newValue.getString());
      throw new LocalizableRuntimeException("cloudLink", "tag.levels.format");
    }
  }
  
  // private helper methods
  
  // helper method that analyzes link to determine if it should affect priority tag
  private static boolean isUsed(BLink l) {
    BComponent source = null;
    try {
      source = l.getSourceComponent();
    } catch (UnresolvedException e) {
      // source cannot be resolved
    }
    // only enabled inbound links that don't come from a cloud write count
    return l.isInbound() && l.isEnabled() && !(source instanceof BCloudWriteInfo);
  }
  
  // static collection of priority level values
  private static final BPriorityLevel[] staticLevels = {BPriorityLevel.DEFAULT
    , BPriorityLevel.level_1
    , BPriorityLevel.level_2
    , BPriorityLevel.level_3
    , BPriorityLevel.level_4
    , BPriorityLevel.level_5
    , BPriorityLevel.level_6
    , BPriorityLevel.level_7
    , BPriorityLevel.level_8
    , BPriorityLevel.level_9
    , BPriorityLevel.level_10
    , BPriorityLevel.level_11
    , BPriorityLevel.level_12
    , BPriorityLevel.level_13
    , BPriorityLevel.level_14
    , BPriorityLevel.level_15
    , BPriorityLevel.level_16
  };

  //endregion IPropertyValidator Implementations
  
  // member data
  
  static final Logger log = Logger.getLogger("cloudLink.tag");

  // public consts
  public static final String SEPARATOR = ",";
  
}
