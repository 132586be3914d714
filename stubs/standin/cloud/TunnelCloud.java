// Stand-in for the cloud's Niagara Remote service (not available): the stations' tunnels and the remote sessions opened through them.
package standin.cloud;

import com.tridium.niagararemoteclient.NiagaraRemoteClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

/**
 * The Niagara Remote tunnel endpoint at {@value #PATH} on the Federated Identity port (443): a
 * station's tunnel websocket is accepted with a client certificate, which the TLS handshake checks is
 * signed by the Federated Identity CA, and refused without one or with the status chosen at the cloud
 * stand-in. A remote session ({@link #open}, typed command {@code tunnel <path> ...}) opens a stream
 * to the station's HTTPS port (443) for each path and relays a GET of it, with the station's remote
 * host name ({@code <systemId>.remote}, localhost having no domain) as its Host, and prints the answers.
 * The frames are those of {@link NiagaraRemoteClient}.
 */
public final class TunnelCloud
{
  static final String PATH = "/api/v1/nctunnel/";

  TunnelCloud(IntSupplier status, PrintStream out)
  {
    this.status = status;
    this.out = out;
  }

  /** Makes the tunnel of an upgrade request at its path, or refuses it; leaves the other upgrade requests to the next creator (may be null). */
  WebSocketCreator webSockets(WebSocketCreator next)
  {
    return (request, response) ->
    {
      if (!request.getRequestURI().getPath().startsWith(PATH)) return next == null ? null : next.createWebSocket(request, response);
      X509Certificate[] chain = request.getCertificates();
      String refusal = status.getAsInt() != 200 ? "Status " + status.getAsInt() + " chosen at the cloud stand-in"
        : chain == null ? "A client certificate signed by the Federated Identity CA is required" : null;
      String station = chain == null ? null : X500Name.getInstance(chain[0].getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
      out.println("websocket " + PATH + (station == null ? "" : " [client certificate CN=" + station + ']') + "  -> " + (refusal == null ? "accepted" : "refused: " + refusal));
      if (refusal == null) return new Tunnel(station);
      try
      {
        response.sendError(status.getAsInt() != 200 ? status.getAsInt() : 403, refusal);
      }
      catch (IOException e)
      {
        out.println("tunnel refusal not sent: " + e);
      }
      return null;
    };
  }

  /** Opens a session through each connected tunnel and relays a GET of each path in it; gives the answers, printed as they come. */
  public List<String> open(String... paths)
  {
    List<String> answers = new ArrayList<>();
    for (Tunnel t : tunnels) answers.addAll(t.session(paths));
    return answers;
  }

  /** Closes every tunnel; gives how many it closed. */
  public int drop()
  {
    tunnels.forEach(t -> t.session.close(1001, "Dropped at the cloud stand-in"));
    return tunnels.size();
  }

  /** Runs a typed command; false when it is not one of these. */
  boolean command(String[] w, PrintStream out)
  {
    if (!w[0].equals("tunnel") || w.length < 2) return false;
    String[] paths = java.util.Arrays.copyOfRange(w, 1, w.length);
    if (tunnels.isEmpty()) out.println("error: No station has a tunnel open");
    else open(paths);
    return true;
  }

  void stop() { drop(); }

  /** A station's tunnel. */
  public final class Tunnel implements WebSocketListener
  {
    Tunnel(String station) { this.station = station; }

    @Override
    public void onWebSocketConnect(Session s)
    {
      session = s;
      tunnels.add(this);
    }

    @Override
    public void onWebSocketClose(int code, String reason)
    {
      if (tunnels.remove(this)) out.println("tunnel of station " + station + " closed: " + code + ' ' + reason);
      streams.values().forEach(s -> s.done.complete(null));
    }

    @Override public void onWebSocketError(Throwable cause) { }
    @Override public void onWebSocketText(String message) { }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int length)
    {
      ByteBuffer b = ByteBuffer.wrap(payload, offset, length);
      byte type = b.get();
      Stream s = streams.get(b.getInt());
      if (s == null) return;
      if (type == NiagaraRemoteClient.DATA) s.answer.write(payload, offset + 5, length - 5);
      else if (type == NiagaraRemoteClient.CLOSE) s.done.complete(null);
    }

    /** A remote session: a stream for each path, one after the other; the answers as they came (empty when none). */
    List<String> session(String... paths)
    {
      UUID sessionQualifier = UUID.randomUUID();
      List<String> answers = new ArrayList<>();
      for (String path : paths)
      {
        int id = next.incrementAndGet();
        Stream s = new Stream();
        streams.put(id, s);
        String request = "GET " + path + " HTTP/1.1\r\nHost: " + station + ".remote\r\nConnection: close\r\n\r\n";
        String answer;
        try
        {
          send(NiagaraRemoteClient.OPEN, id, (sessionQualifier + " 443").getBytes(StandardCharsets.UTF_8));
          send(NiagaraRemoteClient.DATA, id, request.getBytes(StandardCharsets.UTF_8));
          s.done.get(10, TimeUnit.SECONDS);
          answer = s.answer.toString(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
          answer = "";
          out.println("tunnel stream " + id + " failed: " + e);
        }
        streams.remove(id);
        answers.add(answer);
        String[] parts = answer.split("\r\n\r\n", 2);
        out.println("tunnel of station " + station + ", session " + sessionQualifier + ": GET " + path + "  -> "
          + (answer.isEmpty() ? "no answer" : parts[0].split("\r\n")[0] + (parts.length == 2 ? ": " + parts[1].trim() : "")));
      }
      return answers;
    }

    private synchronized void send(byte type, int id, byte[] payload) throws IOException
    {
      session.getRemote().sendBytes(NiagaraRemoteClient.frame(type, id, payload, payload.length));
    }

    private final String station;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private volatile Session session;
  }

  private static final class Stream
  {
    final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    final CompletableFuture<Void> done = new CompletableFuture<>();
  }

  private final IntSupplier status;
  private final PrintStream out;
  private final List<Tunnel> tunnels = new CopyOnWriteArrayList<>();
  private final AtomicInteger next = new AtomicInteger();
}
