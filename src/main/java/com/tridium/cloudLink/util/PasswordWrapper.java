package com.tridium.cloudLink.util;

import com.tridium.nre.security.SecretChars;

import java.util.logging.Logger;

import javax.baja.security.BPassword;

public class PasswordWrapper implements IValueWrapper<BPassword>
{
  public PasswordWrapper(BPassword password)
  {
    setValue(password);
  }

  @Override
  public BPassword getValue()
  {
    return password;
  }

  @Override
  public void setValue(BPassword password)
  {
    this.password = password;
  }

  @Override
  public Class<BPassword> getType()
  {
    return BPassword.class;
  }

  private BPassword password;

  /**
   * Returns null for a null wrapper or for any wrapper whose getType() is not exactly
   * BPassword.class.
   */
  public static BPassword getPassword(IValueWrapper<?> wrapper) {
    if (wrapper == null) {
      log.fine("GetPassword() called with null IValueWrapper<?>.");
      return null;
    }

    if (wrapper.getType() != BPassword.class) {
      log.warning(() -> String.format("Invalid cast of IValueWrapper<%s> to IValueWrapper<BPassword>.", wrapper.getType()));
      return null;
    }

    return (BPassword) wrapper.getValue();
  }

  /**
   * Returns the string value for passwords stored in IValueWrapper's. For secure string storage, use
   * getPasswordSecretChars() instead.
   *
   * @param wrapper the wrapper to read from.
   */
  public static String getPasswordValue(IValueWrapper<?> wrapper) {
    BPassword password = getPassword(wrapper);
    // This exposes the password as a plain String.
    return password == null ? null : password.getValue();
  }

  /**
   * Returns the SecretChars for passwords stored in IValueWrapper's. This should be the preferred storage method for
   * storing passwords securely.
   *
   * @param wrapper the wrapper to read from.
   */
  public static SecretChars getPasswordSecretChars(IValueWrapper<?> wrapper) {
    BPassword password = getPassword(wrapper);
    // The caller owns the returned SecretChars and should close it, as CloudLinkPasswordValidator
    // does with try-with-resources.
    return password == null ? null : password.getSecretChars();
  }

  final static Logger log = Logger.getLogger("cloudLink.util");
}
