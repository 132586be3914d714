/*
 * Authentication failure whose int constructor turns an HTTP status into a readable message
 * through codeToMessage.
 */
package com.tridium.cloudLink.auth;

import javax.baja.sys.BajaException;

/**
 * Exception for system authentication errors.
 */
public class SystemAuthenticationException
  extends BajaException
{
  public SystemAuthenticationException(int httpStatusCode) { this(codeToMessage(httpStatusCode)); }
  public SystemAuthenticationException(String msg, Throwable cause) { super(msg, cause); }
  public SystemAuthenticationException(String msg) { super(msg); }
  public SystemAuthenticationException() {}

  /**
   * Return user friendly error message based on HTTP status code.
   */
  public static String codeToMessage(int httpStatusCode)
  {
    switch (httpStatusCode)
    {
      case 401:
        return "Invalid device registration";
      case 403:
        return "Device not provisioned";
      case 404:
        return "Device not registered";
      default:
        // Any other code, e.g. 500, gives "Authentication failed (500)"; ')' appends as a
        // character because the left side is already a String.
        return "Authentication failed (" + httpStatusCode + ')';
    }
  }
}
