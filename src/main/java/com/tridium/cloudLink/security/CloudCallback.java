package com.tridium.cloudLink.security;

import javax.security.auth.callback.Callback;

/**
 * Holds cloud credentials filled in by a CallbackHandler.
 */
public final class CloudCallback
  implements Callback
{
  /**
   * Sets the appId.
   */
  void setAppId(String v)
  {
    // The setters are package-private, so only classes in this package can fill in the callback.
    this.appId = v;
  }

  /**
   * Sets the JSON Web Token.
   */
  void setJwt(String v)
  {
    this.jwt = v;
  }

  /**
   * Sets the Device Id.
   */
  void setDeviceId(String v)
  {
    this.deviceId = v;
  }

  /**
   * Sets the message id for logging.
   */
  void setMessageId(String v)
  {
    this.messageId = v;
  }

  /**
   * Returns the appId.
   */
  public String getAppId()
  {
    return appId;
  }

  /**
   * Returns the JSON Web Token.
   */
  public String getJwt()
  {
    return jwt;
  }

  /**
   * Returns the deviceId.
   */
  public String getDeviceId()
  {
    return deviceId;
  }

  /**
   * Returns the message id for logging.
   */
  public String getMessageId()
  {
    return messageId;
  }

  /**
   * Fields left unset stay null, and a null jwt makes CloudLoginModule take the AppId path instead
   * of the JWT path.
   */
  private String appId;
  private String jwt;
  private String deviceId;
  private String messageId;
}
