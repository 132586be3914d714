/*
 * String keys, fixed values and a size limit for talking to the hub over AMQP, plus runtime,
 * operating system and processor details taken from system properties once when the class loads.
 */
package com.tridium.cloudLink.transport.internal;

/**
 * Constants used to interact with an Azure IoTHub.
 */
@SuppressWarnings("PMD")
public final class AmqpConstants
{
  /**
   * The private constructor keeps instances from being made, since the class only carries static
   * values.
   */
  private AmqpConstants()
  {
  }

  public static final String IOTHUB_API_VERSION = "2020-05-31-preview";

  public static final String API_VERSION_KEY = "com.microsoft:api-version";
  public static final String VERSION_IDENTIFIER_KEY = "com.microsoft:client-version";

  public static final String CBS_TO = "$cbs";
  public static final String CBS_REPLY = "cbs";

  public static final String OPERATION_KEY = "operation";
  public static final String TYPE_KEY = "type";
  public static final String NAME_KEY = "name";

  public static final String OPERATION_VALUE = "put-token";
  public static final String TYPE_VALUE = "servicebus.windows.net:sastoken";

  public static final String DEVICES_PATH = "/devices/";

  public static final String APPLICATION_PROPERTY_STATUS_CODE = "status-code";
  public static final String APPLICATION_PROPERTY_STATUS_DESCRIPTION = "status-description";

  public static final String CORRELATION_ID_KEY = "com.microsoft:channel-correlation-id";

  /**
   * Read once during class initialization, so later changes to these system properties are not
   * seen.
   */
  public static final String JAVA_RUNTIME = System.getProperty("java.version");
  /**
   * The runtime name is lowercased before the check, so any casing of android yields Android;
   * otherwise os.name is used.
   */
  public static final String OPERATING_SYSTEM = System.getProperty("java.runtime.name").toLowerCase()
    .contains("android") ? "Android" : System.getProperty("os.name");
  public static final String PROCESSOR_ARCHITECTURE = System.getProperty("os.arch");

  public static final int MAX_MESSAGE_SIZE = 262144;
}
