package com.tridium.cloudLink.provisioning;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates a single level of provisioning information: the name, module, type, facets, flags and value
 * of a slot, together with a {@link ComponentConfiguration} for each of its child properties.
 */
public class ComponentConfiguration
{
  public ComponentConfiguration(String name, String module, String type, String facets, String flags, Object value)
  {
    this.name = name;
    this.module = module;
    this.type = type;
    this.facets = facets;
    // Flags may be null, and the provisioning code then adds the slot with no flags.
    this.flags = flags;
    this.value = value;
    properties = new HashMap<>();
  }
  
  public String getName() 
  {
    return name;
  }
  
  public String getModule()
  {
  	return module;
  }

  public String getType() 
  {
    return type;
  }

  public String getFacets() 
  {
    return facets;
  }

  public String getFlags() 
  {
    return flags;
  }

  public Object getValue() 
  {
    return value;
  }

  public Collection<ComponentConfiguration> getProperties()
  {
    // The values come back in HashMap order, so children are not applied in the order they were
    // added.
    return properties.values();
  }
 
  public void addProperty(ComponentConfiguration component)
  {
    // Keyed by name, so adding a second child with the same name replaces the first.
    properties.put(component.getName(), component);
  }

  private final Object value;
  private final String name;
  private final String module;
  private final String type;
  private final String facets;
  private final String flags;
  private final Map<String, ComponentConfiguration> properties;
}
