/*
 * Tag rule condition that matches a control point whose proxy extension is the proxyExtType type
 * or a subtype. The type spec is resolved on first use and cached in proxyType, and changed()
 * clears that cache whenever proxyExtType changes, so the next test resolves it again. A spec that
 * cannot be resolved is logged at FINE and makes the condition match nothing until the property
 * changes.
 */
package com.tridium.cloudLink.tag.condition;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

/**
 * Tests whether the target is a control point whose proxy extension is of a given type.
 */
@NiagaraType
@NiagaraProperty(
  name = "proxyExtType",
  type = "BTypeSpec",
  defaultValue = "BTypeSpec.NULL",
  facets = {
    @Facet(name = "\"showAbstract\"", value = "BBoolean.TRUE"),
    @Facet(name = "\"showInterface\"", value = "BBoolean.TRUE")
  }
)
public class BIsPointProxyTypeCondition extends BTagRuleCondition
{
  /**
   * Slot for the {@code proxyExtType} property.
   */
  public static final Property proxyExtType = newProperty(0, BTypeSpec.NULL,
    BFacets.make(BFacets.make("showAbstract", BBoolean.TRUE),
      BFacets.make("showInterface", BBoolean.TRUE)));

  /**
   * Get the {@code proxyExtType} property.
   */
  public BTypeSpec getProxyExtType()
  {
    return (BTypeSpec) get(proxyExtType);
  }

  /**
   * Set the {@code proxyExtType} property.
   */
  public void setProxyExtType(BTypeSpec v)
  {
    set(proxyExtType, v, null);
  }

  /**
   * Type.
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BIsPointProxyTypeCondition.class);

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private Type proxyType;
  // Marks that resolution was already tried, so a spec that fails is not retried on every test;
  // with this true and proxyType null, referenceType returns null at once.
  private boolean isResolved;

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Reset only for proxyExtType; changes to other properties keep the cached type.
    if (property == proxyExtType)
    {
      isResolved = false;
      proxyType  = null;
    }
  }

  // First call: both flags clear, so the spec is resolved and the result cached; later calls
  // return the cached type without resolving again.
  private Type referenceType()
  {
    if (!isResolved && proxyType == null)
    {
      isResolved = true;
      try { proxyType = getProxyExtType().getResolvedType(); }
      catch (ModuleException | TypeException e)
      {
        log.log(Level.FINE, "unable to resolve proxy type", e);
      }
    }

    return proxyType;
  }

  @Override
  public boolean test(Entity entity)
  {
    // A NULL spec fails the test whatever the entity is.
    boolean isValidProxyExt = !getProxyExtType().isNull();
    Type resolvedType = referenceType();

    return isValidProxyExt
      && resolvedType != null
      && entity instanceof BControlPoint
      && ((BControlPoint) entity).getProxyExt()
      .getType().is(resolvedType);
  }

  // Uses equals rather than is, so only the exact BControlPoint type is an ideal match, and only
  // when a spec is set.
  public boolean testIdealMatch(Type t)
  {
    boolean isValidProxyExt = !getProxyExtType().isNull();
    return isValidProxyExt && t.equals(BControlPoint.TYPE);
  }

  final static Logger log = Logger.getLogger("cloudLink.tag");
}
