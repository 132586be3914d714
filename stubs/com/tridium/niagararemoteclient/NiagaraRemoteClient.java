// Stand-in for com.tridium.niagararemoteclient.NiagaraRemoteClient, of the product's Niagara Remote client module: holds only what cloudLink calls.
package com.tridium.niagararemoteclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The station's end of a Niagara Remote tunnel: a websocket, through the given client (whose TLS
 * presents the device certificate), to the cloud's tunnel endpoint. Over it the cloud opens streams,
 * each a connection of a remote session to a port of the station; each is relayed to the local port
 * that the port map gives for it, over TLS that trusts only the station's web server certificate,
 * and the callbacks hear that its session was opened. Every frame is a binary message: its type
 * ({@link #OPEN}, {@link #DATA}, {@link #CLOSE}), the stream's number (4 bytes) and the payload, for
 * OPEN the session qualifier and the port as text ({@code "<uuid> <port>"}), for DATA the stream's bytes.
 */
public class NiagaraRemoteClient implements WebSocketListener
{
  /** What happens to the tunnel. */
  public interface StatusCallback
  {
    void connectionSuccess();
    void connectionFailed(Throwable throwable);
    void connectionClosed(String reason);
    void sessionOpened(UUID sessionQualifier);
  }

  public static final byte OPEN = 1;
  public static final byte DATA = 2;
  public static final byte CLOSE = 3;

  public NiagaraRemoteClient(WebSocketClient client, String serverUrl, Map<String, String> headers, X509Certificate serverCertificate,
                             Map<Integer, Integer> ports)
  {
    this.client = client;
    this.serverUrl = serverUrl;
    this.headers = headers;
    this.serverCertificate = serverCertificate;
    this.ports = ports;
  }

  public void addStatusCallback(StatusCallback callback) { callbacks.add(callback); }

  /** Starts connecting; the callbacks hear whether it connected. */
  public void start() throws Exception
  {
    running = true;
    client.start();
    ClientUpgradeRequest request = new ClientUpgradeRequest();
    if (headers != null) headers.forEach(request::setHeader);
    client.connect(this, URI.create(serverUrl), request);
  }

  /** Closes the tunnel and its streams; the callbacks hear nothing of it. */
  public void stop()
  {
    running = false;
    Session s = session;
    if (s != null) s.close(StatusCode.NORMAL, "Client stopped");
    closeStreams();
    relay.shutdownNow();
    try
    {
      client.stop();
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot stop the websocket client", e);
    }
  }

  /** True from the start until it is stopped or its connection fails or closes. */
  public boolean isRunning() { return running; }

  /** A frame of the tunnel. */
  public static ByteBuffer frame(byte type, int stream, byte[] payload, int length)
  {
    return ByteBuffer.allocate(5 + length).put(type).putInt(stream).put(payload, 0, length).flip();
  }

  @Override
  public void onWebSocketConnect(Session s)
  {
    session = s;
    callbacks.forEach(StatusCallback::connectionSuccess);
  }

  @Override
  public void onWebSocketError(Throwable cause)
  {
    if (session != null || !running) return; // a failed open connection closes too
    running = false;
    callbacks.forEach(c -> c.connectionFailed(cause));
  }

  @Override
  public void onWebSocketClose(int statusCode, String reason)
  {
    closeStreams();
    if (!running) return;
    running = false;
    callbacks.forEach(c -> c.connectionClosed(reason));
  }

  @Override
  public void onWebSocketText(String message) { }

  @Override
  public void onWebSocketBinary(byte[] payload, int offset, int length)
  {
    ByteBuffer b = ByteBuffer.wrap(payload, offset, length);
    byte type = b.get();
    int stream = b.getInt();
    byte[] data = new byte[b.remaining()];
    b.get(data);
    if (type == OPEN) open(stream, new String(data, StandardCharsets.UTF_8));
    else if (type == DATA)
    {
      Socket s = streams.get(stream);
      try
      {
        if (s != null) s.getOutputStream().write(data);
      }
      catch (IOException e)
      {
        close(stream);
      }
    }
    else if (type == CLOSE) close(stream);
  }

  /** Connects the stream to the local port of the one it asks for and relays what that port sends back. */
  private void open(int stream, String request)
  {
    String[] w = request.split(" ");
    try
    {
      UUID sessionQualifier = UUID.fromString(w[0]);
      Integer port = ports.get(Integer.valueOf(w[1]));
      if (port == null) throw new IOException("No local port for port " + w[1]);
      SSLSocket socket = (SSLSocket) ssl().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port);
      socket.startHandshake();
      streams.put(stream, socket);
      callbacks.forEach(c -> c.sessionOpened(sessionQualifier));
      relay.execute(() ->
      {
        byte[] buffer = new byte[8192];
        try (InputStream in = socket.getInputStream())
        {
          for (int n; (n = in.read(buffer)) >= 0; ) send(DATA, stream, buffer, n);
        }
        catch (IOException e)
        {
          // the stream was closed
        }
        close(stream);
      });
    }
    catch (Exception e)
    {
      log.log(Level.INFO, "Cannot open tunnel stream " + stream + " (" + request + ")", e);
      send(CLOSE, stream, new byte[0], 0);
    }
  }

  private void close(int stream)
  {
    Socket s = streams.remove(stream);
    if (s == null) return;
    try
    {
      s.close();
    }
    catch (IOException ignored)
    {
    }
    send(CLOSE, stream, new byte[0], 0);
  }

  private void closeStreams() { streams.keySet().forEach(this::close); }

  private synchronized void send(byte type, int stream, byte[] payload, int length)
  {
    Session s = session;
    try
    {
      if (s != null && s.isOpen()) s.getRemote().sendBytes(frame(type, stream, payload, length));
    }
    catch (IOException e)
    {
      log.log(Level.FINE, "Cannot send on the tunnel", e);
    }
  }

  /** TLS to the station's own web server, trusting its certificate and no other. */
  private SSLContext ssl() throws Exception
  {
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, new TrustManager[] { new X509TrustManager()
    {
      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        if (chain.length == 0 || !chain[0].equals(serverCertificate)) throw new CertificateException("Not the station's web server certificate");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        throw new CertificateException("No client certificates here");
      }

      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] { serverCertificate }; }
    } }, null);
    return ssl;
  }

  private static final Logger log = Logger.getLogger("niagaraRemoteClient");

  private final WebSocketClient client;
  private final String serverUrl;
  private final Map<String, String> headers;
  private final X509Certificate serverCertificate;
  private final Map<Integer, Integer> ports;
  private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
  private final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
  private final ExecutorService relay = Executors.newCachedThreadPool(r ->
  {
    Thread t = new Thread(r, "NiagaraRemoteClient.relay");
    t.setDaemon(true);
    return t;
  });
  private volatile boolean running;
  private volatile Session session;
}
