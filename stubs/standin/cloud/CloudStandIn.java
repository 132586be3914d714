// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): its HTTPS endpoint.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nre.security.SecurityInitializer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An HTTPS endpoint on this machine's loopback address. At start it makes a key pair and a
 * self-signed certificate for localhost and puts the certificate into the station's trust store
 * (truststore.p12 in the station folder). It prints each request (method, path, body, and the
 * credentials of its Authorization header) and answers each operation, named by the last segment of
 * the path, in the JSON form the NCS handlers parse: token, sendHeartbeat, sendHealthStatus,
 * sendSystemInfo, sendEvent, sendPoints ({@link CloudPoints}), sendAlarm ({@link CloudAlarms}) and those of the
 * histories ({@link CloudHistories}) and models ({@link CloudModels}); other paths get 404. A chosen
 * status (other than 200) answers every request with that status instead.
 * <p>
 * Run: {@code CloudStandIn [stationFolder [port]]} (port 8443 by default, 0 for any free one); it
 * serves the Federated Identity endpoints on port 443 too ({@link FederatedIdentityCloud}), and AMQP
 * on port 5671 and over websockets on port 443 ({@link AmqpCloud}), and the Niagara Remote tunnels
 * on port 443 ({@link TunnelCloud}). Then type {@code status <code>}
 * to answer with that HTTP status ({@code status 200} for the normal answers), a command of the
 * Federated Identity endpoints or of AMQP, or {@code quit}.
 */
public final class CloudStandIn
{
  public static final String TRUST_ALIAS = "cloudlinkcloudstandin";

  public static void main(String[] args) throws Exception
  {
    CloudStandIn cloud = new CloudStandIn(new File(args.length > 0 ? args[0] : "station"), args.length > 1 ? Integer.parseInt(args[1]) : 8443, System.out);
    cloud.start();
    System.out.println("Cloud stand-in at https://localhost:" + cloud.getPort() + ", its certificate trusted by the station in " + cloud.station.getAbsolutePath());
    cloud.startFederatedIdentity(443);
    System.out.println("Federated Identity endpoints at https://localhost/api/v1/");
    cloud.startAmqp(5671);
    System.out.println("AMQP at amqps://localhost:5671 and wss://localhost" + AmqpCloud.WS_PATH);
    cloud.startTunnel();
    System.out.println("Niagara Remote tunnels at wss://localhost" + TunnelCloud.PATH);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
    {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty()) continue;
      if (w[0].equals("status") && w.length == 2 && w[1].matches("[1-5]\\d\\d"))
      {
        cloud.setStatus(Integer.parseInt(w[1]));
        System.out.println("answering with status " + w[1]);
      }
      else if (!cloud.models.command(w, System.out) && !cloud.federatedIdentity.command(w, System.out) && !cloud.amqp.command(line, System.out)
        && !cloud.commands.command(line, System.out) && !cloud.tunnel.command(w, System.out))
        System.out.println("error: Unknown command " + line.trim()
          + " (status <code>, ingest <seconds>, delay <ms>, register <userCode>, revoke <serial> <reason>, manifest <file>, validity bootstrap|rolling|token <n>s|m|h|d,"
          + " send [gzip] <key> <json>, drop, sasl refuse|accept, command [option=value ...] <commandId> [<json>], tunnel <path> ..., quit)");
    }
    cloud.stop();
  }

  /** A cloud for the station in that folder, on that port of the loopback address (0: any free one), printing to out. */
  public CloudStandIn(File station, int port, PrintStream out)
  {
    this.station = station;
    this.port = port;
    this.out = out;
  }

  /** Makes the key pair and certificate, trusts it in the station's trust store and starts listening. */
  public synchronized void start() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    keys = generator.generateKeyPair();
    X509Certificate cert = selfSigned(keys);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("cloud", keys.getPrivate(), PASSWORD, new X509Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);
    keyManagers = kmf.getKeyManagers();
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    trust(cert);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    executor = Executors.newCachedThreadPool(r ->
    {
      Thread t = new Thread(r, "CloudStandIn");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.start();
  }

  /** Serves the Federated Identity endpoints too, on that port of the loopback address (443, as the module names it), with the same certificate. */
  public synchronized FederatedIdentityCloud startFederatedIdentity(int port) throws Exception
  {
    federatedIdentity = new FederatedIdentityCloud(station, keyManagers, executor, () -> status, out);
    federatedIdentity.start(port);
    return federatedIdentity;
  }

  /** Listens for AMQP too: over TLS on that port of the loopback address (5671, as the module names it) and over websockets on the Federated Identity port. */
  public synchronized AmqpCloud startAmqp(int port) throws Exception
  {
    amqp = new AmqpCloud(keyManagers, () -> federatedIdentity.getCaCertificate().getPublicKey(), out);
    commands = amqp.commands = new CloudCommands(amqp, keys, out);
    amqp.start(port);
    federatedIdentity.setWebSockets(amqp.webSockets());
    return amqp;
  }

  /** Serves the Niagara Remote tunnels too, at their path on the Federated Identity port, beside the AMQP websockets if those started first. */
  public synchronized TunnelCloud startTunnel()
  {
    tunnel = new TunnelCloud(() -> status, out);
    federatedIdentity.setWebSockets(tunnel.webSockets(amqp == null ? null : amqp.webSockets()));
    return tunnel;
  }

  public synchronized void stop()
  {
    if (tunnel != null) tunnel.stop();
    if (amqp != null) amqp.stop();
    if (federatedIdentity != null) federatedIdentity.stop();
    if (server == null) return;
    server.stop(0);
    executor.shutdownNow();
    server = null;
  }

  /** The port it listens on. */
  public int getPort() { return server.getAddress().getPort(); }

  /** Answers every request with this status; 200 goes back to the normal answers. */
  public void setStatus(int status) { this.status = status; }

  /** The commands it sends to the stations connected over AMQP, once that listens. */
  public CloudCommands getCommands() { return commands; }

  /** The history records received, per telemetry id. */
  public CloudHistories getHistories() { return histories; }

  /** The models and backups received. */
  public CloudModels getModels() { return models; }

  /** The requests received so far, each "METHOD path body". */
  public List<String> getRequests()
  {
    synchronized (requests) { return new ArrayList<>(requests); }
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    byte[] raw;
    try (InputStream in = exchange.getRequestBody()) { raw = in.readAllBytes(); }
    String body = new String(raw, StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    String request = exchange.getRequestMethod() + ' ' + path + ' ' + body;
    synchronized (requests) { requests.add(request); }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    out.println(authorization == null ? request : request + "  [Authorization: " + authorization + ']');

    int code = status;
    JSONObject answer;
    if (code != 200) answer = new JSONObject().put("message", "Status " + code + " chosen at the cloud stand-in");
    else
    {
      String operation = path.substring(path.lastIndexOf('/') + 1);
      try
      {
        answer = CloudAlarms.answer(operation, body, out);
        if (answer == null) answer = answer(operation, body);
        if (answer == null) answer = models.answer(operation, body);
        if (answer == null && commands != null) answer = commands.answer(operation, body);
        if (answer == null) answer = histories.answer(operation, exchange.getRequestURI().getQuery(), raw);
        if (answer == null) answer = CloudPoints.answer(operation, body, out);
        if (answer == null) answer = CloudSchedules.answer(operation, body, out);
      }
      catch (RuntimeException e)
      {
        code = 400;
        answer = new JSONObject().put("message", "Bad request: " + e.getMessage());
      }
      if (answer == null)
      {
        code = 404;
        answer = new JSONObject().put("message", "No operation " + operation);
      }
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    for (String h : new String[] { "X-Operation", "X-Correlation-Id" })
      if (exchange.getRequestHeaders().containsKey(h)) exchange.getResponseHeaders().set(h, exchange.getRequestHeaders().getFirst(h));
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
  }

  /** The answer to an operation, or null for an unknown one. */
  static JSONObject answer(String operation, String body)
  {
    switch (operation)
    {
      case "token":
        return new JSONObject().put("token", UUID.randomUUID().toString()).put("expiresIn", 3600);
      case "sendHeartbeat":
      case "sendHealthStatus":
      case "sendSystemInfo":
        return new JSONObject().put("success", true)
          .put("result", new JSONObject().put("operation", operation).put("received", Instant.now().toString()));
      case "sendEvent":
      {
        JSONArray events = new JSONObject(body).optJSONArray("data");
        return new JSONObject().put("success", true).put("accepted", events == null ? 0 : events.length());
      }
      default:
        return null;
    }
  }

  private static X509Certificate selfSigned(KeyPair keys) throws Exception
  {
    X500Name name = new X500Name("CN=localhost,O=cloudLink cloud stand-in");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
      new Date(now + 365 * 86_400_000L), name, keys.getPublic());
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
      new GeneralName(GeneralName.dNSName, "localhost"),
      new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
      new GeneralName(GeneralName.iPAddress, "::1") }));
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
  }

  /** Puts the certificate into the station's trust store, replacing the one of an earlier start. */
  private void trust(X509Certificate cert) throws Exception
  {
    char[] pw = SecurityInitializer.STORE_PASSWORD.toCharArray();
    File file = new File(station, SecurityInitializer.TRUST_STORE_FILE);
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    if (file.exists()) try (InputStream in = new FileInputStream(file)) { trustStore.load(in, pw); }
    else trustStore.load(null, null);
    trustStore.setCertificateEntry(TRUST_ALIAS, cert);
    station.mkdirs();
    File tmp = new File(station, file.getName() + ".cloud.tmp");
    try (OutputStream os = new FileOutputStream(tmp)) { trustStore.store(os, pw); }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private static final char[] PASSWORD = "cloud".toCharArray();

  private final File station;
  private final int port;
  private final PrintStream out;
  private final List<String> requests = new ArrayList<>();
  private final CloudHistories histories = new CloudHistories(this);
  private final CloudModels models = new CloudModels();
  private volatile int status = 200;
  private HttpsServer server;
  private KeyManager[] keyManagers;
  private FederatedIdentityCloud federatedIdentity;
  private AmqpCloud amqp;
  private CloudCommands commands;
  private KeyPair keys;
  private TunnelCloud tunnel;
  private ExecutorService executor;
}
