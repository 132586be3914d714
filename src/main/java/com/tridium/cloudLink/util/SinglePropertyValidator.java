package com.tridium.cloudLink.util;

import java.util.Arrays;
import java.util.Objects;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Validatable;

public abstract class SinglePropertyValidator implements IPropertyValidator {

  protected final Property property;

  /**
   * A null property throws NullPointerException here.
   */
  protected SinglePropertyValidator(Property property) {
    this.property = Objects.requireNonNull(property);
  }

  public Property getProperty() {
    return property;
  }

  /**
   * See {@link IPropertyValidator#validateSet}.  The implementation of this method
   * is that it checks if property is among the modified properties of validatable.
   * If it isn't, then this method returns immediately.  If it is, then the appropriate
   * handling occurs to validate the property's new value.
   *
   * @param validatable See {@link IPropertyValidator#validateSet}
   * @param context     See {@link IPropertyValidator#validateSet}
   */
  @Override
  public void validateSet(Validatable validatable, Context context) {
    // The membership test uses equals and runs in linear time. MultiPropertyValidator calls the
    // four-argument overload directly and bypasses this filter, so subclasses also compare
    // modifiedProperty with property themselves.
    if (Arrays.asList(validatable.getModifiedProperties()).contains(property)) {
      validateSet(validatable.getExistingComplex(), property, validatable.getProposedValue(property), context);
    }
  }

  /**
   * Validates the proposed new value of the property.
   *
   * @param instance         See {@link IPropertyValidator#validateSet(BComplex, Property, BValue, Context)}
   * @param modifiedProperty See {@link IPropertyValidator#validateSet(BComplex, Property, BValue, Context)}
   * @param newValue         See {@link IPropertyValidator#validateSet(BComplex, Property, BValue, Context)}
   * @param context          See {@link IPropertyValidator#validateSet(BComplex, Property, BValue, Context)}
   */
  public abstract void validateSet(BComplex instance, Property modifiedProperty, BValue newValue, Context context);
}
