// Stand-in for the cloud that cloudLink connects to (the NCS cloud service, not available): the commands it sends to stations.
package standin.cloud;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

/**
 * Sends commands to the stations connected over AMQP and prints what comes back. A command is a
 * JSON message keyed by its command id: {"appId", "auth", "messageId", "commandId", "name",
 * "params", "priority", "suppressStatusResponse"}. Its auth is a JWT made for the station it goes
 * to, signed RS256 with a key of its own or ES256 with the key of the cloud's certificate (which
 * the station's trust store holds as {@value CloudStandIn#TRUST_ALIAS}): iss {@value #ISSUER}, aud,
 * sub, deviceid (the station's system id), cloudroles or stationrole, nbf and exp. The public keys
 * are the JWKS at the HTTPS endpoint's path /jwks. It prints the command ids a station registers,
 * and each enqueue response, status event and command response, a line each:
 * {@code command <messageId> <commandId>: enqueued <code>|status <code>|result <json>|success <bool>|error <text>}.
 */
public final class CloudCommands
{
  public static final String ISSUER = "cloudStandIn";

  CloudCommands(AmqpCloud amqp, KeyPair ec, PrintStream out) throws Exception
  {
    this.amqp = amqp;
    this.ec = ec;
    this.out = out;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    rsa = generator.generateKeyPair();
  }

  /**
   * Sends the command (its params a JSON object) to each connected station; gives its message id.
   * Options: app (the caller's appId, "cloud"), alg (RS256, or ES256), aud ("CloudLink"), sub ("cloudUser"),
   * roles (the cloudroles claim, "CloudUser"), stationrole (in place of cloudroles), exp (seconds from now, 300),
   * jwt ("none" sends no JWT), priority (255), suppress (true: suppressStatusResponse), name (the command id).
   */
  public String send(String commandId, String params, Map<String, String> options)
  {
    String messageId = "m" + messages.incrementAndGet();
    JSONObject command = new JSONObject().put("appId", options.getOrDefault("app", "cloud")).put("messageId", messageId)
      .put("commandId", commandId).put("name", options.getOrDefault("name", commandId)).put("params", new JSONObject(params))
      .put("priority", Integer.parseInt(options.getOrDefault("priority", "255")))
      .put("suppressStatusResponse", Boolean.parseBoolean(options.getOrDefault("suppress", "false")));
    int n = amqp.send(commandId, systemId ->
    {
      if (!"none".equals(options.get("jwt"))) command.put("auth", jwt(systemId, options));
      return command.toString();
    });
    out.println("sent command " + commandId + " as message " + messageId + " to " + n + " station(s)");
    return messageId;
  }

  /** The lines received for the message so far, in order, e.g. "enqueued 100", "status 110". */
  public List<String> received(String messageId)
  {
    return new ArrayList<>(received.getOrDefault(messageId, List.of()));
  }

  private String jwt(String systemId, Map<String, String> options)
  {
    try
    {
      JwtClaims claims = new JwtClaims();
      claims.setIssuer(ISSUER);
      claims.setAudience(options.getOrDefault("aud", "CloudLink"));
      claims.setSubject(options.getOrDefault("sub", "cloudUser"));
      if (systemId != null) claims.setClaim("deviceid", systemId);
      if (options.containsKey("stationrole")) claims.setClaim("stationrole", options.get("stationrole"));
      else claims.setClaim("cloudroles", options.getOrDefault("roles", "CloudUser"));
      claims.setNotBefore(NumericDate.fromSeconds(NumericDate.now().getValue() - 60));
      claims.setExpirationTime(NumericDate.fromSeconds(NumericDate.now().getValue() + Long.parseLong(options.getOrDefault("exp", "300"))));
      boolean es = "ES256".equals(options.get("alg"));
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      jws.setAlgorithmHeaderValue(es ? AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256 : AlgorithmIdentifiers.RSA_USING_SHA256);
      jws.setKeyIdHeaderValue(es ? "es256" : "rs256");
      jws.setKey((es ? ec : rsa).getPrivate());
      return jws.getCompactSerialization();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot sign a JWT", e);
    }
  }

  /**
   * The answer to an operation, printing what it tells of commands: the JWKS, registerCommands and
   * commandResponse; null for another operation, and for sendEvent, whose command events it prints.
   */
  JSONObject answer(String operation, String body)
  {
    switch (operation)
    {
      case "jwks":
        return jwks();
      case "registerCommands":
        out.println("commands registered: " + new JSONObject(body).getJSONObject("data").getJSONArray("commandIds"));
        return new JSONObject().put("success", true);
      case "commandResponse":
      {
        JSONObject data = new JSONObject(body).getJSONObject("data");
        for (String key : new String[] { "code", "error", "result", "success" })
          if (data.opt(key) != null) record(data.optString("messageId", ""), data.optString("commandId", ""), (key.equals("code") ? "enqueued" : key) + ' ' + data.opt(key));
        return new JSONObject().put("success", true);
      }
      case "sendEvent":
      {
        JSONArray events = new JSONObject(body).optJSONArray("data");
        for (int i = 0; events != null && i < events.length(); i++)
        {
          JSONObject e = events.getJSONObject(i);
          if ("commandEvent".equals(e.opt("kind"))) record(e.optString("correlationId", ""), e.optString("commandName", ""), "status " + e.opt("eventCode"));
        }
        return null;
      }
      default:
        return null;
    }
  }

  /** The public keys, RS256 "rs256" and ES256 "es256". */
  private JSONObject jwks()
  {
    try
    {
      PublicJsonWebKey r = PublicJsonWebKey.Factory.newPublicJwk(rsa.getPublic()), e = PublicJsonWebKey.Factory.newPublicJwk(ec.getPublic());
      r.setKeyId("rs256");
      e.setKeyId("es256");
      return new JSONObject(new JsonWebKeySet(r, e).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
    }
    catch (JoseException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private void record(String messageId, String commandId, String line)
  {
    received.computeIfAbsent(messageId, k -> new CopyOnWriteArrayList<>()).add(line);
    out.println("command " + messageId + ' ' + commandId + ": " + line);
  }

  /** Runs the typed command "command [option=value ...] [suppress] <commandId> [<json params>]"; false when it is another. */
  boolean command(String line, PrintStream out)
  {
    String[] w = line.trim().split("\\s+", 2);
    if (!w[0].equals("command") || w.length < 2) return false;
    int json = w[1].indexOf('{');
    String params = json < 0 ? "{}" : w[1].substring(json);
    Map<String, String> options = new HashMap<>();
    String commandId = null;
    for (String word : (json < 0 ? w[1] : w[1].substring(0, json)).trim().split("\\s+"))
    {
      if (word.equals("suppress")) options.put("suppress", "true");
      else if (word.contains("=")) options.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
      else commandId = word;
    }
    if (commandId == null) return false;
    try
    {
      new JSONObject(params);
    }
    catch (RuntimeException e)
    {
      out.println("error: Not a JSON object: " + params);
      return true;
    }
    send(commandId, params, options);
    return true;
  }

  private final AmqpCloud amqp;
  private final KeyPair ec;
  private final KeyPair rsa;
  private final PrintStream out;
  private final AtomicInteger messages = new AtomicInteger();
  private final Map<String, List<String>> received = new ConcurrentHashMap<>();
}
