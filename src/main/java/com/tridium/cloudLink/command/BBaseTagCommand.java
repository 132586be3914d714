package com.tridium.cloudLink.command;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "excludedTagDictionaries", type = "BString", defaultValue = "nc")
public class BBaseTagCommand extends BCommand {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "excludedTagDictionaries"

  /**
   * Slot for the {@code excludedTagDictionaries} property.
   * @see #getExcludedTagDictionaries
   * @see #setExcludedTagDictionaries
   */
  @Generated
  public static final Property excludedTagDictionaries = newProperty(0, "nc", null);
  
  /**
   * Get the {@code excludedTagDictionaries} property.
   * @see #excludedTagDictionaries
   */
  @Generated
  public String getExcludedTagDictionaries() { return getString(excludedTagDictionaries); }
  
  /**
   * Set the {@code excludedTagDictionaries} property.
   * @see #excludedTagDictionaries
   */
  @Generated
  public void setExcludedTagDictionaries(String v) { setString(excludedTagDictionaries, v, null); }

  //endregion Property "excludedTagDictionaries"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BBaseTagCommand.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected Set<String> excludedNamespaceSet;

  @Override
  public final Object fw(int x, Object a, Object b, Object c, Object d) {
    switch (x) {
      // property changed
      case 2: {
        fwChanged((Property)a);
        break;
      }
      // component started
      case 11: {
        fwStarted();
        break;
      }
    }
    return super.fw(x, a, b, c, d);
  }

  private void fwStarted() {
    fwChanged(excludedTagDictionaries);
  }

  private void fwChanged(Property property) {
    if (property.equals(excludedTagDictionaries)) {
      final String excludedDictionaries = getExcludedTagDictionaries();
      if (excludedDictionaries.isEmpty()) {
        setExcludedTagDictionaries("nc");
        log.info("Adding Niagara Cloud tag dictionary to excluded tag dictionaries for write tag command");
      } else {
        final String[] namespaces = excludedDictionaries.split(",");
        if (!Arrays.stream(namespaces).map(String::trim).anyMatch(dictionary -> "nc".equals(dictionary))) {
          setExcludedTagDictionaries("nc," + excludedDictionaries);
          log.info("Adding Niagara Cloud tag dictionary to excluded tag dictionaries for write tag command");
        } else {
          // Trim whitespace in the list of namespaces
          excludedNamespaceSet = Arrays.stream(namespaces).map(String::trim).filter(n -> !n.isEmpty()).collect(Collectors.toSet());
        }
      }
    }
  }

  /**
   * Allow cloud link to write to the target object
   *
   * @param entity
   * the object to write
   * @param cx context object is being written in
   * @return true  if the object is a component and the user has admin write permission to it
   */
  protected static boolean isWriteAllowed(BIObject entity, Context cx) {
    if (entity instanceof BComponent) {
      final BComponent targetComponent = (BComponent) entity;
      return targetComponent.getPermissions(cx).hasAdminWrite();
    }
    return false;
  }

}
