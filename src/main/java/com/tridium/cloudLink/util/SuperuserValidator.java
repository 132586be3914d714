/*
 * Refuses a change to its one property when the acting user lacks superuser permission, throwing a
 * localized error that names the property.
 */
package com.tridium.cloudLink.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.user.BUser;

/**
 * Only allow SUPERUSERS to modify the property.
 */
public class SuperuserValidator extends SinglePropertyValidator
{
  public SuperuserValidator(Property property)
  {
    super(property);
  }

  @Override
  public void validateSet(BComplex instance, Property modifiedProperty, BValue newValue, Context context) {
    // A null context, or a context with no user, lets the change through. Only a known
    // non-superuser is refused.
    if (context == null) return;
    if (modifiedProperty == property) {
      BUser user = context.getUser();
      if (user != null && !user.getPermissions().isSuperUser()) {
        throw new LocalizableRuntimeException(
                "cloudLink",
                "validator.property.superuser",
                new String[] {
                        property.getDefaultDisplayName(context)
                }
        );
      }
    }
  }
}
