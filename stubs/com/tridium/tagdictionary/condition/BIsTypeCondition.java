// Stand-in for the Niagara framework's com.tridium.tagdictionary.condition.BIsTypeCondition: holds only what cloudLink calls.
package com.tridium.tagdictionary.condition;

import javax.baja.sys.BIObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

/** A condition met by the entities whose type is, or extends, objectType. */
public class BIsTypeCondition extends BTagRuleCondition
{
  public static final Property objectType = newProperty(0, BTypeSpec.NULL, null);

  public static final Type TYPE = Sys.loadType(BIsTypeCondition.class);
  @Override public Type getType() { return TYPE; }

  public BIsTypeCondition() { }

  public BIsTypeCondition(Type type)
  {
    setObjectType(type.getTypeSpec());
    resolvedSpec = getObjectType();
    resolvedType = type;
  }

  public BTypeSpec getObjectType() { return (BTypeSpec) get(objectType); }
  public void setObjectType(BTypeSpec v) { set(objectType, v, null); }

  @Override
  public boolean test(Entity entity)
  {
    Type t = referenceType();
    return t != null && entity instanceof BIObject && ((BIObject) entity).getType().is(t);
  }

  /** The resolved objectType, or null when it is null or names no type here. */
  private synchronized Type referenceType()
  {
    BTypeSpec spec = getObjectType();
    if (!spec.equals(resolvedSpec))
    {
      resolvedSpec = spec;
      try { resolvedType = spec.isNull() ? null : spec.getResolvedType(); }
      catch (RuntimeException e) { resolvedType = null; }
    }
    return resolvedType;
  }

  private BTypeSpec resolvedSpec;
  private Type resolvedType;
}
