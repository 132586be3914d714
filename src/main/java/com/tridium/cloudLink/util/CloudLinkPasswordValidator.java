/*
 * Rejects a proposed password that fails the configured strength rules, throwing the localized
 * validation error built by the parent class. Changes to other properties pass through unchecked.
 */
package com.tridium.cloudLink.util;

import com.tridium.nre.security.SecretChars;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.user.BPasswordStrength;

public class CloudLinkPasswordValidator extends PasswordValidator
{
  public CloudLinkPasswordValidator(Property property, BPasswordStrength strength)
  {
    super(property, strength);
  }

  @Override
  public void validateSet(BComplex instance, Property modifiedProperty, BValue newValue, Context context)
  {
    if (modifiedProperty == property)
    {
      BPassword proposedPassword = (BPassword) newValue;
      // The secret characters are read inside a privileged block and closed by try-with-resources,
      // so they are released even when the strength check throws.
      try (SecretChars passChars = AccessController.doPrivileged((PrivilegedAction<SecretChars>) proposedPassword::getSecretChars))
      {
        if (!strength.isPasswordValid(passChars.get(), null))
        {
          throw makeValidationException(strength, context);
        }
      }
    }
  }
}
