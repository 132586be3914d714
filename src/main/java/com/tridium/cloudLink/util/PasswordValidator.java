package com.tridium.cloudLink.util;

import javax.baja.security.BPassword;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.user.BPasswordStrength;

/**
 * Validates a {@link BPassword} property.
 */
public abstract class PasswordValidator extends SinglePropertyValidator
{
  protected final BPasswordStrength strength;

  /**
   * @param property The property that needs to have its value validated.  It must have BPassword as its type.
   * @param strength The password strength the value is checked against.
   */
  protected PasswordValidator(Property property, BPasswordStrength strength)
  {
    super(property);
    // Rejecting non-BPassword properties here lets subclasses cast proposed values to BPassword
    // without further checks.
    if (property.getType() != BPassword.TYPE)
    {
      throw new IllegalArgumentException("The type of the property must be " + BPassword.TYPE);
    }
    this.strength = strength;
  }

  protected LocalizableRuntimeException makeValidationException(BPasswordStrength strength, Context context)
  {
    // The arguments are positional for the lexicon entry "validator.password.strength", so their
    // order must match the placeholders in that text.
    return new LocalizableRuntimeException("cloudLink", "validator.password.strength", new Object[]{
        property.getDefaultDisplayName(context),
        strength.getMinimumLength(),
        strength.getMinimumLowerCase(),
        strength.getMinimumUpperCase(),
        strength.getMinimumDigits(),
        strength.getMinimumSpecial()
    });
  }

  /**
   * This finalize method prevents subclasses from overriding finalize.
   *
   * @throws Throwable which is never thrown by this method.
   */
  @Override
  protected final void finalize() throws Throwable
  {
  }

}
