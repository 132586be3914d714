package com.tridium.cloudLink.transport;

/**
 * AMQP WebSocket
 */
public class AmqpWebSocket {
  private String webSocketPath;
  private String webSocketQuery;
  private String webSocketProtocol;

  /**
   * Instances are created only through make.
   */
  private AmqpWebSocket() {}

  /**
   * Factory method
   * @param path the path portion for the url
   * @param query the query portion for the url
   * @param protocol the protocol
   * @return AmqpWebSocket
   */
  public static AmqpWebSocket make(String path, String query, String protocol) {
    // Values are stored as given, with no null or format checks. The public setters still allow
    // changes after creation.
    AmqpWebSocket amqpWebSocket = new AmqpWebSocket();
    amqpWebSocket.setWebSocketPath(path);
    amqpWebSocket.setWebSocketQuery(query);
    amqpWebSocket.setWebSocketProtocol(protocol);
    return amqpWebSocket;
  }

  public String getWebSocketPath()
  {
    return webSocketPath;
  }

  public void setWebSocketPath(String webSocketPath)
  {
    this.webSocketPath = webSocketPath;
  }

  public String getWebSocketQuery()
  {
    return webSocketQuery;
  }

  public void setWebSocketQuery(String webSocketQuery)
  {
    this.webSocketQuery = webSocketQuery;
  }

  public String getWebSocketProtocol()
  {
    return webSocketProtocol;
  }

  public void setWebSocketProtocol(String webSocketProtocol)
  {
    this.webSocketProtocol = webSocketProtocol;
  }
}
