package com.tridium.cloudLink.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Validatable;

/**
 * This validator aggregates {@link SinglePropertyValidator} instances to work with a property validation API.
 */
public class MultiPropertyValidator implements IPropertyValidator
{
  private final Map<Property, SinglePropertyValidator> validators = new HashMap<>();

  /**
   * Keeps one validator per property. Adding a second validator for the same property replaces the
   * first one, and the replaced validator is returned (null if there was none).
   */
  public SinglePropertyValidator addValidator(SinglePropertyValidator validator)
  {
    Objects.requireNonNull(validator);

    return validators.put(validator.getProperty(), validator);
  }

  public int getSize() {
    return validators.size();
  }

  @Override
  public void validateSet(Validatable validatable, Context context)
  {
    // Validate any modified properties of the component that need to be validated
    Property[] modifiedProperties = validatable.getModifiedProperties();

    // Only properties that are modified and have a registered validator are checked. The first
    // exception stops the remaining checks.
    for (Property property : modifiedProperties)
    {
      SinglePropertyValidator validator = validators.get(property);
      if (validator != null)
      {
        validator.validateSet(validatable.getExistingComplex(), property, validatable.getProposedValue(property), context);
      }
    }
  }
}
