// Stand-in for the cloud's AMQP 1.0 broker (the NCS message broker, not available): the stations' connected transport.
package standin.cloud;

import com.tridium.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SaslListener;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.common.WebSocketSession;
import org.eclipse.jetty.websocket.common.io.AbstractWebSocketConnection;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * An AMQP 1.0 listener (proton-j) for the stations' AMQP transports, in both connection types they
 * offer: TLS on a port of the loopback address (5671), and websockets at {@value #WS_PATH}
 * (subprotocol {@value #WS_PROTOCOL}) on the Federated Identity port (443). A station logs in with
 * SASL PLAIN, user {@code station} and a broker token that the Federated Identity endpoints issued
 * (signed by their CA and not expired); the token's subject is the station's system id. The
 * station's sender link is accepted and each message arriving on it is printed and settled; a
 * request (one with an operation and a correlation id) is answered on the station's receiver link,
 * which must ask for {@code /queues/<systemId>.station}, with the request's correlation id and the
 * JSON the HTTP endpoint would answer. Typed commands: {@code send [gzip] <key> <json>} sends a
 * message to the connected stations, {@code drop} drops their connections, {@code sasl refuse|accept}.
 */
public final class AmqpCloud
{
  static final String WS_PATH = "/api/v1/amqp";
  static final String WS_PROTOCOL = "amqp";

  AmqpCloud(KeyManager[] serverKeys, Supplier<PublicKey> tokenKey, PrintStream out)
  {
    this.serverKeys = serverKeys;
    this.tokenKey = tokenKey;
    this.out = out;
  }

  /** Listens for AMQP over TLS on that port of the loopback address. */
  synchronized void start(int port) throws Exception
  {
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(serverKeys, null, null);
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    ServerSocket listening = server;
    Thread t = new Thread(() ->
    {
      while (!listening.isClosed())
      {
        try
        {
          accept(listening.accept(), ssl);
        }
        catch (IOException e)
        {
          if (!listening.isClosed()) out.println("AMQP accept failed: " + e);
        }
      }
    }, "CloudStandIn.amqp");
    t.setDaemon(true);
    t.start();
  }

  synchronized void stop()
  {
    try
    {
      if (server != null) server.close();
    }
    catch (IOException ignored)
    {
    }
    server = null;
    drop();
  }

  /** Makes the AMQP websocket endpoint of an upgrade request at the path and subprotocol, or refuses it. */
  WebSocketCreator webSockets()
  {
    return (request, response) ->
    {
      if (!request.getRequestURI().getPath().equals(WS_PATH) || !request.getSubProtocols().contains(WS_PROTOCOL))
      {
        out.println("websocket " + request.getRequestURI().getPath() + ' ' + request.getSubProtocols() + "  -> refused");
        return null;
      }
      out.println("websocket " + request.getRequestURI().getPath() + ' ' + request.getSubProtocols() + "  -> accepted");
      response.setAcceptedSubProtocol(WS_PROTOCOL);
      return new WebSocketPeer();
    };
  }

  /** Refuses (true) or accepts the SASL credentials of the connections from now on. */
  public void setRefuse(boolean refuse) { this.refuse = refuse; }

  /** Sends a JSON message keyed by its operation to each connected station; gives how many it went to. */
  public int send(String key, String json, boolean gzip)
  {
    int n = 0;
    for (Peer p : peers) if (p.send(key, null, json, gzip)) n++;
    return n;
  }

  /** Sends each connected station the JSON message made for its system id, keyed by its operation; gives how many it went to. */
  public int send(String key, java.util.function.Function<String, String> json)
  {
    int n = 0;
    for (Peer p : peers) if (p.send(key, null, json.apply(p.systemId), false)) n++;
    return n;
  }

  /** Drops every connection, without closing AMQP first. */
  public int drop()
  {
    int n = 0;
    for (Peer p : peers)
    {
      p.drop.run();
      n++;
    }
    return n;
  }

  /** Runs a typed command; false when it is not one of these. */
  boolean command(String line, PrintStream out)
  {
    String[] w = line.trim().split("\\s+", 2);
    if (w[0].equals("drop") && w.length == 1)
      out.println("dropped " + drop() + " AMQP connection(s)");
    else if (w[0].equals("sasl") && w.length == 2 && w[1].matches("refuse|accept"))
    {
      setRefuse(w[1].equals("refuse"));
      out.println("SASL credentials " + (refuse ? "refused" : "checked against the broker tokens"));
    }
    else if (w[0].equals("send") && w.length == 2)
    {
      boolean gzip = w[1].startsWith("gzip ");
      String[] a = (gzip ? w[1].substring(5).trim() : w[1]).split("\\s+", 2);
      if (a.length < 2) return false;
      try
      {
        new JSONObject(a[1]);
      }
      catch (RuntimeException e)
      {
        out.println("error: Not a JSON object: " + a[1]);
        return true;
      }
      out.println("sent " + a[0] + " to " + send(a[0], a[1], gzip) + " station(s)");
    }
    else return false;
    return true;
  }

  /** Serves a connection over TLS; dropping it resets the TCP connection under the TLS, as a failed network does. */
  private void accept(Socket socket, SSLContext ssl)
  {
    Thread t = new Thread(() ->
    {
      Peer peer = null;
      try (Socket s = ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true); InputStream in = s.getInputStream(); OutputStream os = s.getOutputStream())
      {
        ((SSLSocket) s).setUseClientMode(false);
        peer = new Peer("amqp", bytes ->
        {
          try
          {
            os.write(bytes);
            os.flush();
          }
          catch (IOException e)
          {
            reset(socket);
          }
        }, () -> reset(socket));
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) peer.input(buffer, 0, n);
      }
      catch (IOException e)
      {
        // the connection was dropped or closed
      }
      if (peer != null) peer.closed();
    }, "CloudStandIn.amqp.connection");
    t.setDaemon(true);
    t.start();
  }

  private static void reset(Socket s)
  {
    try
    {
      s.setSoLinger(true, 0);
      s.close();
    }
    catch (IOException ignored)
    {
    }
  }

  /** A station's AMQP connection over a websocket. */
  @WebSocket(maxBinaryMessageSize = 1 << 20)
  public final class WebSocketPeer
  {
    @OnWebSocketConnect
    public void onConnect(Session session)
    {
      peer = new Peer("amqpWs", bytes ->
      {
        try
        {
          for (int i = 0; i < bytes.length; i += WS_CHUNK)
            session.getRemote().sendBytes(ByteBuffer.wrap(bytes, i, Math.min(WS_CHUNK, bytes.length - i)));
        }
        catch (IOException e)
        {
          session.close();
        }
      }, () ->
      {
        // reset the TCP connection under the TLS
        EndPoint endPoint = ((AbstractWebSocketConnection) ((WebSocketSession) session).getConnection()).getEndPoint();
        if (endPoint instanceof SslConnection.DecryptedEndPoint) endPoint = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getEndPoint();
        try
        {
          ((SocketChannel) endPoint.getTransport()).setOption(StandardSocketOptions.SO_LINGER, 0);
        }
        catch (IOException ignored)
        {
        }
        endPoint.close();
      });
    }

    @OnWebSocketMessage
    public void onBinary(byte[] bytes, int offset, int length) { peer.input(bytes, offset, length); }

    @OnWebSocketClose
    public void onClose(int code, String reason)
    {
      if (peer != null) peer.closed();
    }

    private Peer peer;
  }

  /** One station's AMQP connection: a proton engine fed with the bytes that arrive, writing what it sends. */
  private final class Peer extends BaseHandler implements SaslListener
  {
    Peer(String kind, java.util.function.Consumer<byte[]> write, Runnable drop)
    {
      this.kind = kind;
      this.write = write;
      this.drop = drop;
      connection.collect(collector);
      Sasl sasl = transport.sasl();
      sasl.server();
      sasl.setMechanisms("PLAIN");
      sasl.setListener(this);
      transport.bind(connection);
      peers.add(this);
    }

    synchronized void input(byte[] bytes, int offset, int length)
    {
      while (length > 0 && transport.capacity() > 0)
      {
        ByteBuffer tail = transport.tail();
        int n = Math.min(tail.remaining(), length);
        tail.put(bytes, offset, n);
        transport.process();
        offset += n;
        length -= n;
        pump();
      }
    }

    synchronized void closed()
    {
      if (!peers.remove(this)) return;
      out.println("AMQP " + kind + " connection of " + (systemId == null ? "an unknown station" : "station " + systemId) + " closed");
    }

    /** Checks the SASL PLAIN response: user station and a broker token of the Federated Identity CA. */
    @Override
    public void onSaslInit(Sasl sasl, Transport t)
    {
      byte[] response = new byte[sasl.pending()];
      sasl.recv(response, 0, response.length);
      String[] plain = new String(response, StandardCharsets.UTF_8).split("\0", -1);
      String user = plain.length == 3 ? plain[1] : "?";
      String subject = null;
      if (!refuse && user.equals("station"))
      {
        try
        {
          subject = new JwtConsumerBuilder().setVerificationKey(tokenKey.get()).setRequireExpirationTime()
            .setSkipDefaultAudienceValidation().build().processToClaims(plain[2]).getSubject();
        }
        catch (Exception e)
        {
          subject = null;
        }
      }
      out.println("AMQP " + kind + " SASL PLAIN user " + user + (subject == null ? "  -> refused" : ", system " + subject + "  -> ok"));
      if (subject == null)
      {
        refused = true;
        sasl.done(Sasl.SaslOutcome.PN_SASL_AUTH);
        return;
      }
      systemId = subject;
      sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
    }

    @Override public void onSaslMechanisms(Sasl sasl, Transport t) { }
    @Override public void onSaslChallenge(Sasl sasl, Transport t) { }
    @Override public void onSaslResponse(Sasl sasl, Transport t) { }
    @Override public void onSaslOutcome(Sasl sasl, Transport t) { }

    /** Handles the engine's events and writes what it has to send; closes a connection that was refused. */
    private void pump()
    {
      for (Event e; (e = collector.peek()) != null; collector.pop()) e.dispatch(this);
      while (transport.pending() > 0)
      {
        ByteBuffer head = transport.head();
        byte[] bytes = new byte[head.remaining()];
        head.get(bytes);
        transport.pop(bytes.length);
        write.accept(bytes);
      }
      if (refused || transport.isClosed()) drop.run();
    }

    @Override
    public void onConnectionRemoteOpen(Event e)
    {
      connection.setContainer("cloud-stand-in");
      connection.open();
    }

    @Override
    public void onSessionRemoteOpen(Event e) { e.getSession().open(); }

    @Override
    public void onLinkRemoteOpen(Event e)
    {
      Link link = e.getLink();
      link.setSource(link.getRemoteSource());
      link.setTarget(link.getRemoteTarget());
      if (link instanceof Receiver)
      {
        out.println("AMQP " + kind + " station " + systemId + " sender link " + link.getName() + " to \"" + address(link.getRemoteTarget()) + "\"  -> accepted");
        link.open();
        ((Receiver) link).flow(CREDIT);
        return;
      }
      String address = address(link.getRemoteSource()), queue = "/queues/" + systemId + ".station";
      if (!queue.equals(address))
      {
        out.println("AMQP " + kind + " station " + systemId + " receiver link " + link.getName() + " at " + address + "  -> refused, not " + queue);
        link.setCondition(new ErrorCondition(AmqpError.NOT_FOUND, "No queue " + address));
        link.open();
        link.close();
        return;
      }
      out.println("AMQP " + kind + " station " + systemId + " receiver link " + link.getName() + " at " + address + "  -> opened");
      link.open();
      toStation = (Sender) link;
    }

    @Override
    public void onLinkRemoteClose(Event e) { e.getLink().close(); }

    @Override
    public void onSessionRemoteClose(Event e) { e.getSession().close(); }

    @Override
    public void onConnectionRemoteClose(Event e) { connection.close(); }

    @Override
    public void onDelivery(Event e)
    {
      Delivery d = e.getDelivery();
      if (e.getLink() instanceof Sender)
      {
        if (d.remotelySettled()) d.settle();
        return;
      }
      if (!d.isReadable() || d.isPartial()) return;
      Receiver receiver = (Receiver) e.getLink();
      byte[] bytes = new byte[d.pending()];
      int n = receiver.recv(bytes, 0, bytes.length);
      receiver.advance();
      Message m = Proton.message();
      m.decode(bytes, 0, n);
      d.disposition(Accepted.getInstance());
      d.settle();
      receiver.flow(1);

      Map<?, ?> metadata = m.getApplicationProperties() == null ? Map.of() : m.getApplicationProperties().getValue();
      String operation = String.valueOf(metadata.get("operation"));
      Object correlationId = m.getCorrelationId();
      String body = text(m, metadata);
      out.println("AMQP " + kind + " station " + systemId + ' ' + operation + (correlationId == null ? "" : " [" + correlationId + ']')
        + (String.valueOf(metadata.get("MessageContentType")).endsWith("+gzip") ? " (gzip) " : " ") + body + "  -> accepted");
      if (correlationId == null || metadata.get("operation") == null) return;
      JSONObject answer;
      try
      {
        answer = CloudAlarms.answer(operation, body, out);
        if (answer == null) answer = commands == null ? null : commands.answer(operation, body);
        if (answer == null) answer = CloudStandIn.answer(operation, body);
      }
      catch (RuntimeException ex)
      {
        answer = new JSONObject().put("success", false).put("message", "Bad request: " + ex.getMessage());
      }
      if (answer == null) answer = new JSONObject().put("success", false).put("message", "No operation " + operation);
      deliver(operation, correlationId, answer.toString(), false);
    }

    /** Sends a message on the station's receiver link; false when that link is not open. */
    synchronized boolean send(String operation, Object correlationId, String json, boolean gzip)
    {
      if (!deliver(operation, correlationId, json, gzip)) return false;
      pump();
      return true;
    }

    /** Puts a message on the station's receiver link, for the next pump to write; false when that link is not open. */
    private boolean deliver(String operation, Object correlationId, String json, boolean gzip)
    {
      if (toStation == null || toStation.getLocalState() != EndpointState.ACTIVE) return false;
      Message m = Proton.message();
      Properties p = new Properties();
      p.setMessageId(UUID.randomUUID().toString());
      p.setCorrelationId(correlationId);
      m.setProperties(p);
      Map<String, Object> metadata = new HashMap<>();
      metadata.put("operation", operation);
      metadata.put("MessageContentType", gzip ? "application/json+gzip" : "application/json");
      m.setApplicationProperties(new ApplicationProperties(metadata));
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
      m.setBody(new Data(new Binary(gzip ? gzip(bytes) : bytes)));
      byte[] encoded = new byte[bytes.length + 1024];
      int n = m.encode(encoded, 0, encoded.length);
      toStation.delivery(String.valueOf(tag++).getBytes(StandardCharsets.UTF_8));
      toStation.send(encoded, 0, n);
      toStation.advance();
      out.println("AMQP " + kind + " to station " + systemId + ' ' + operation + (correlationId == null ? "" : " [" + correlationId + ']')
        + (gzip ? " (gzip) " : " ") + json);
      return true;
    }

    private final String kind;
    private final java.util.function.Consumer<byte[]> write;
    private final Runnable drop;
    private final Transport transport = Proton.transport();
    private final Connection connection = Proton.connection();
    private final Collector collector = Proton.collector();
    private volatile String systemId;
    private volatile Sender toStation;
    private boolean refused;
    private long tag;
  }

  private static String address(Object terminus)
  {
    if (terminus instanceof Source) return ((Source) terminus).getAddress();
    if (terminus instanceof org.apache.qpid.proton.amqp.messaging.Target) return ((org.apache.qpid.proton.amqp.messaging.Target) terminus).getAddress();
    return String.valueOf(terminus);
  }

  /** The message's body as text, unzipped when its content type says gzip. */
  private static String text(Message m, Map<?, ?> metadata)
  {
    if (!(m.getBody() instanceof Data)) return String.valueOf(m.getBody());
    Binary b = ((Data) m.getBody()).getValue();
    byte[] bytes = Arrays.copyOfRange(b.getArray(), b.getArrayOffset(), b.getArrayOffset() + b.getLength());
    if (String.valueOf(metadata.get("MessageContentType")).endsWith("+gzip"))
    {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes)))
      {
        bytes = in.readAllBytes();
      }
      catch (IOException e)
      {
        return "(bad gzip: " + e.getMessage() + ')';
      }
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static byte[] gzip(byte[] bytes)
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (OutputStream os = new GZIPOutputStream(buffer))
    {
      os.write(bytes);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return buffer.toByteArray();
  }

  private static final int CREDIT = 100;
  private static final int WS_CHUNK = 4096;

  private final KeyManager[] serverKeys;
  private final Supplier<PublicKey> tokenKey;
  private final PrintStream out;
  private final List<Peer> peers = new CopyOnWriteArrayList<>();
  private volatile boolean refuse;
  private ServerSocket server;
  CloudCommands commands;
}
