// Stand-in for the cloud's Federated Identity service (the NCS device API, not available): registration, device certificates, OCSP, broker tokens, provisioning manifests.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.IntSupplier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

/**
 * The Federated Identity endpoints under {@code https://localhost/api/v1/}, served with the cloud
 * stand-in's certificate: device registration (init, uuid), certificate signing (bootstrap, rolling,
 * bootstrap-renew) by a CA it keeps in the station folder ({@value #CA_FILE}), broker tokens and Fox access tokens (JWTs
 * signed by the CA's key), provisioning manifests with their ETag, and an OCSP responder at the URL
 * written into the rolling certificates. Requests that need the device certificate are refused
 * without a client certificate signed by the CA. The port's websocket upgrades go to the creator
 * set for them (the AMQP listener's). Typed commands: {@code register <userCode>},
 * {@code revoke <serial> <reason>}, {@code manifest <file>},
 * {@code validity bootstrap|rolling|token <n>s|m|h|d}.
 */
public final class FederatedIdentityCloud
{
  public static final String CA_FILE = "cloudStandInCa.p12";

  FederatedIdentityCloud(File station, KeyManager[] serverKeys, Executor executor, IntSupplier status, PrintStream out)
  {
    this.station = station;
    this.serverKeys = serverKeys;
    this.executor = executor;
    this.status = status;
    this.out = out;
  }

  /** Loads or makes the CA and starts listening on that port of the loopback address. */
  synchronized void start(int port) throws Exception
  {
    loadCa();
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(serverKeys, new X509TrustManager[] { new CaTrustManager() }, null);
    SslContextFactory.Server tls = new SslContextFactory.Server();
    tls.setSslContext(ssl);
    tls.setWantClientAuth(true);
    HttpConfiguration http = new HttpConfiguration();
    http.addCustomizer(new SecureRequestCustomizer(false));
    server = new Server(new ExecutorThreadPool((ThreadPoolExecutor) executor));
    ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(http));
    connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(new WebSocketHandler()
    {
      @Override
      public void configure(WebSocketServletFactory factory)
      {
        factory.setCreator((request, response) -> webSockets == null ? null : webSockets.createWebSocket(request, response));
      }
    });
    ((WebSocketHandler) server.getHandler()).setHandler(new AbstractHandler()
    {
      @Override
      public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        base.setHandled(true);
        FederatedIdentityCloud.this.handle(request, response);
      }
    });
    server.start();
    base = "https://localhost" + (getPort() == 443 ? "" : ":" + getPort());
  }

  synchronized void stop()
  {
    if (server == null) return;
    try
    {
      server.stop();
    }
    catch (Exception e)
    {
      out.println("stopping the port " + getPort() + " server failed: " + e);
    }
    server = null;
  }

  public int getPort() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

  /** The creator of the websockets that upgrade requests to this port ask for, null for none. */
  void setWebSockets(WebSocketCreator webSockets) { this.webSockets = webSockets; }

  /** The CA that signs the device certificates, the OCSP signer's certificate and the broker tokens. */
  public X509Certificate getCaCertificate() { return ca; }

  /** Completes the pending registration of the user code, as the person who enters it would; false when none is pending. */
  public boolean register(String userCode)
  {
    for (Registration r : registrations.values())
    {
      if (r.userCode.equals(userCode) && r.deviceUuid == null && r.expires > System.currentTimeMillis())
      {
        r.deviceUuid = UUID.randomUUID().toString();
        return true;
      }
    }
    return false;
  }

  /** Revokes the certificate of that serial number with the reason (RFC 5280 CRLReason); false when it issued none. */
  public boolean revoke(BigInteger serial, int reason)
  {
    if (!issued.containsKey(serial)) return false;
    revoked.put(serial, reason);
    return true;
  }

  /** The manifest file answered to deviceprovisioning, null for none. */
  public void setManifest(File manifest) { this.manifest = manifest; }

  /** How long the certificates of that kind (bootstrap, rolling) or the broker tokens (token) issued from now on are valid. */
  public void setValidity(String kind, long millis)
  {
    if (!validity.containsKey(kind)) throw new IllegalArgumentException("No validity " + kind + " (bootstrap, rolling, token)");
    validity.put(kind, millis);
  }

  /** Runs a typed command; false when it is not one of these. */
  boolean command(String[] w, PrintStream out)
  {
    if (w[0].equals("register") && w.length == 2)
      out.println(register(w[1]) ? "registered " + w[1] : "error: No pending registration with user code " + w[1]);
    else if (w[0].equals("revoke") && w.length == 3 && w[1].matches("[0-9a-fA-F]+") && w[2].matches("\\d+"))
      out.println(revoke(new BigInteger(w[1], 16), Integer.parseInt(w[2])) ? "revoked " + w[1] : "error: No certificate with serial " + w[1]);
    else if (w[0].equals("manifest") && w.length == 2)
    {
      setManifest(new File(w[1]));
      out.println("manifest " + manifest.getAbsolutePath() + (manifest.isFile() ? "" : " (not there yet)"));
    }
    else if (w[0].equals("validity") && w.length == 3 && validity.containsKey(w[1]) && w[2].matches("\\d+[smhd]"))
    {
      long n = Long.parseLong(w[2].substring(0, w[2].length() - 1));
      setValidity(w[1], n * Map.of('s', 1_000L, 'm', 60_000L, 'h', 3_600_000L, 'd', 86_400_000L).get(w[2].charAt(w[2].length() - 1)));
      out.println("validity " + w[1] + ' ' + w[2]);
    }
    else return false;
    return true;
  }

  private void handle(HttpServletRequest exchange, HttpServletResponse response) throws IOException
  {
    byte[] body;
    try (InputStream in = exchange.getInputStream()) { body = in.readAllBytes(); }
    String path = exchange.getRequestURI();
    X509Certificate client = clientCertificate(exchange);
    Answer a;
    if (status.getAsInt() != 200) a = message(status.getAsInt(), "Status " + status.getAsInt() + " chosen at the cloud stand-in");
    else
    {
      try
      {
        a = answer(exchange, path, body, client);
      }
      catch (Exception e)
      {
        a = message(400, "Bad request: " + e);
      }
    }
    String text = path.equals("/ocsp") ? "(OCSP request)" : path.startsWith(API + "certificate/") ? "(certificate signing request)"
      : new String(body, StandardCharsets.UTF_8);
    out.println(exchange.getMethod() + ' ' + path + ' ' + text
      + (client == null ? "" : "  [client certificate " + client.getSubjectX500Principal() + " serial " + client.getSerialNumber().toString(16) + ']')
      + "  -> " + a.code + (a.note == null ? "" : "  (" + a.note + ')'));
    if (!a.contentType.isEmpty()) response.setContentType(a.contentType);
    a.headers.forEach(response::setHeader);
    response.setStatus(a.code);
    response.setContentLength(a.body.length);
    try (OutputStream os = response.getOutputStream()) { os.write(a.body); }
  }

  private Answer answer(HttpServletRequest exchange, String path, byte[] body, X509Certificate client) throws Exception
  {
    if (path.equals("/ocsp")) return ocsp(body);
    if (!path.startsWith(API)) return message(404, "No endpoint " + path);
    String op = path.substring(API.length());
    if (op.equals("deviceregistration/init"))
    {
      Registration r = new Registration();
      r.userCode = String.format("%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000));
      registrations.put(r.deviceCode, r);
      Answer a = json(200, new JSONObject().put("deviceCode", r.deviceCode).put("userCode", r.userCode)
        .put("directRegistrationUrl", base + "/register?userCode=" + r.userCode).put("expirationTimeInSeconds", REGISTRATION_SECONDS));
      a.note = "user code " + r.userCode + ": type register " + r.userCode;
      return a;
    }
    if (op.equals("deviceregistration/uuid"))
    {
      Registration r = registrations.get(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("deviceCode"));
      if (r == null || r.expires < System.currentTimeMillis()) return message(404, "Unknown or expired device code");
      if (r.deviceUuid != null) return json(200, new JSONObject().put("deviceUuid", r.deviceUuid));
      Answer a = message(400, "Authorization pending");
      a.headers.put("Retry-After", "1");
      return a;
    }
    if (op.equals("certificate/bootstrap"))
    {
      Registration r = registrations.get(String.valueOf(exchange.getHeader("deviceCode")));
      if (r == null || r.deviceUuid == null) return message(401, "Unknown or unregistered device code");
      return sign(body, new X500Name("CN=" + r.deviceUuid), false, "bootstrap");
    }
    if (client == null) return message(401, "A client certificate signed by the Federated Identity CA is required");
    X500Name device = X500Name.getInstance(client.getSubjectX500Principal().getEncoded());
    if (op.matches("accesstoken/devices/[^/]+/token")) return token(device, body, op.split("/")[2]);
    switch (op)
    {
      case "certificate/rolling": return sign(body, device, true, "rolling");
      case "certificate/bootstrap-renew": return sign(body, device, false, "bootstrap");
      case "accesstoken/broker/token": return token(device, body, null);
      default:
        if (!op.matches("deviceprovisioning/versions/[^/]+/manifests")) return message(404, "No endpoint " + path);
        if (manifest == null || !manifest.isFile()) return message(404, "No manifest named at the cloud stand-in");
        byte[] bytes = Files.readAllBytes(manifest.toPath());
        String etag = '"' + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 8) + '"';
        Answer a = etag.equals(exchange.getHeader("If-None-Match")) ? new Answer(304, "", new byte[0]) : new Answer(200, "application/json", bytes);
        a.headers.put("ETag", etag);
        return a;
    }
  }

  /**
   * A token of the device (a JWT signed ES256 by the CA's key), its audience the scope asked for: a broker token, or,
   * for a device id, one that signs the device in to the station of that id (its deviceid claim).
   */
  private Answer token(X500Name device, byte[] body, String deviceId) throws Exception
  {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(base + "/");
    claims.setSubject(device.getRDNs()[0].getFirst().getValue().toString());
    claims.setAudience(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("scope", "amqp"));
    if (deviceId != null) claims.setClaim("deviceid", deviceId);
    claims.setIssuedAtToNow();
    claims.setNotBeforeMinutesInThePast(1);
    claims.setExpirationTime(NumericDate.fromMilliseconds(System.currentTimeMillis() + validity.get("token")));
    claims.setGeneratedJwtId();
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(caKeys.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
    return json(200, new JSONObject().put("accessToken", jws.getCompactSerialization())
      .put("expiresIn", validity.get("token") / 1000).put("tokenType", "Bearer"));
  }

  /** Signs the request's key as a client certificate of the subject, answering it with the CA certificate. */
  private Answer sign(byte[] body, X500Name subject, boolean rolling, String kind) throws Exception
  {
    String pem = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("certificateSigningRequest");
    PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
    if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
      return message(400, "The certificate signing request's signature is not valid");
    if (!csr.getSubject().equals(subject)) return message(403, "The certificate signing request is not for " + subject);
    X509Certificate cert = issue(subject, csr.getSubjectPublicKeyInfo(), validity.get(kind), KeyPurposeId.id_kp_clientAuth,
      rolling ? base + "/ocsp" : null);
    issued.put(cert.getSerialNumber(), cert);
    Answer a = json(200, new JSONObject().put("message", "Issued " + kind + " certificate " + cert.getSerialNumber().toString(16))
      .put("response", new JSONArray().put(pem(cert)).put(pem(ca))));
    a.note = "issued " + kind + " certificate serial " + cert.getSerialNumber().toString(16) + " for " + subject + " until " + cert.getNotAfter().toInstant();
    return a;
  }

  /** Answers an OCSP request with the status of the certificates it issued, signed by its OCSP signer. */
  private Answer ocsp(byte[] body) throws Exception
  {
    OCSPReq request = new OCSPReq(body);
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(SubjectPublicKeyInfo.getInstance(ocspSigner.getPublicKey().getEncoded()),
      new JcaDigestCalculatorProviderBuilder().build().get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1)));
    for (Req r : request.getRequestList())
    {
      BigInteger serial = r.getCertID().getSerialNumber();
      Integer reason = revoked.get(serial);
      CertificateStatus s = !issued.containsKey(serial) ? new UnknownStatus()
        : reason == null ? CertificateStatus.GOOD : new RevokedStatus(new Date(), reason);
      b.addResponse(r.getCertID(), s);
    }
    Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null) b.setResponseExtensions(new Extensions(nonce));
    OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
      b.build(signer(ocspKey), new X509CertificateHolder[] { new JcaX509CertificateHolder(ocspSigner) }, new Date()));
    return new Answer(200, "application/ocsp-response", resp.getEncoded());
  }

  /** Reads the CA and OCSP signer of the station folder's CA file, making them when it is missing. */
  private void loadCa() throws Exception
  {
    File file = new File(station, CA_FILE);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file)) { ks.load(in, PASSWORD); }
      caKeys = new KeyPair(ks.getCertificate("ca").getPublicKey(), (PrivateKey) ks.getKey("ca", PASSWORD));
      ca = (X509Certificate) ks.getCertificate("ca");
      ocspKey = (PrivateKey) ks.getKey("ocsp", PASSWORD);
      ocspSigner = (X509Certificate) ks.getCertificate("ocsp");
      return;
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    caKeys = generator.generateKeyPair();
    X500Name caName = new X500Name("CN=Federated Identity CA,O=cloudLink cloud stand-in");
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder cb = new X509v3CertificateBuilder(caName, BigInteger.valueOf(now), new Date(now - 86_400_000L),
      new Date(now + 20 * 365 * 86_400_000L), caName, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()));
    cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    cb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    ca = new JcaX509CertificateConverter().getCertificate(cb.build(signer(caKeys.getPrivate())));
    KeyPair ocspKeys = generator.generateKeyPair();
    ocspKey = ocspKeys.getPrivate();
    ocspSigner = issue(new X500Name("CN=Federated Identity OCSP,O=cloudLink cloud stand-in"),
      SubjectPublicKeyInfo.getInstance(ocspKeys.getPublic().getEncoded()), 20 * 365 * 86_400_000L, KeyPurposeId.id_kp_OCSPSigning, null);
    ks.load(null, null);
    ks.setKeyEntry("ca", caKeys.getPrivate(), PASSWORD, new X509Certificate[] { ca });
    ks.setKeyEntry("ocsp", ocspKey, PASSWORD, new X509Certificate[] { ocspSigner, ca });
    station.mkdirs();
    try (OutputStream os = new FileOutputStream(file)) { ks.store(os, PASSWORD); }
  }

  /** A certificate signed by the CA for the key, with that extended key usage and OCSP responder (may be null). */
  private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, long millis, KeyPurposeId purpose, String ocspUrl) throws Exception
  {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
      new BigInteger(64, random).add(BigInteger.ONE), new Date(now - 60_000L), new Date(now + millis), subject, key);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
    if (ocspUrl != null)
      b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp,
        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
    return new JcaX509CertificateConverter().getCertificate(b.build(signer(caKeys.getPrivate())));
  }

  private static ContentSigner signer(PrivateKey key) throws Exception { return new JcaContentSignerBuilder("SHA256withECDSA").build(key); }

  private static String pem(X509Certificate cert) throws Exception
  {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
      + "\n-----END CERTIFICATE-----\n";
  }

  /** The client certificate the request came with (the TLS handshake checked it is the CA's), or null. */
  private static X509Certificate clientCertificate(HttpServletRequest exchange)
  {
    X509Certificate[] chain = (X509Certificate[]) exchange.getAttribute("javax.servlet.request.X509Certificate");
    return chain == null ? null : chain[0];
  }

  private static Answer json(int code, JSONObject body) { return new Answer(code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)); }
  private static Answer message(int code, String message)
  {
    Answer a = json(code, new JSONObject().put("message", message));
    a.note = message;
    return a;
  }

  /** Accepts only client certificates that the CA signed and that are valid now. */
  private final class CaTrustManager implements X509TrustManager
  {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      try
      {
        chain[0].verify(ca.getPublicKey());
      }
      catch (Exception e)
      {
        throw new CertificateException("Not signed by the Federated Identity CA: " + chain[0].getSubjectX500Principal(), e);
      }
      chain[0].checkValidity();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("Server certificates are not checked here");
    }

    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] { ca }; }
  }

  private static final class Answer
  {
    Answer(int code, String contentType, byte[] body)
    {
      this.code = code;
      this.contentType = contentType;
      this.body = body;
    }

    final int code;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new ConcurrentHashMap<>();
    String note;
  }

  private static final class Registration
  {
    final String deviceCode = UUID.randomUUID().toString();
    final long expires = System.currentTimeMillis() + REGISTRATION_SECONDS * 1000L;
    String userCode;
    volatile String deviceUuid;
  }

  private static final String API = "/api/v1/";
  private static final int REGISTRATION_SECONDS = 900;
  private static final char[] PASSWORD = "cloud".toCharArray();

  private final File station;
  private final KeyManager[] serverKeys;
  private final Executor executor;
  private final IntSupplier status;
  private final PrintStream out;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
  private final Map<BigInteger, X509Certificate> issued = new ConcurrentHashMap<>();
  private final Map<BigInteger, Integer> revoked = new ConcurrentHashMap<>();
  private final Map<String, Long> validity = new ConcurrentHashMap<>(Map.of("bootstrap", 3650 * 86_400_000L, "rolling", 90 * 86_400_000L, "token", 3_600_000L));
  private volatile File manifest;
  private volatile String base;
  private KeyPair caKeys;
  private X509Certificate ca;
  private PrivateKey ocspKey;
  private X509Certificate ocspSigner;
  private Server server;
  private volatile WebSocketCreator webSockets;
}
