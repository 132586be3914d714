/*
 * Static helpers for the cloud link: checking whether a module loads, building Authorization
 * header maps, reading JSON from UTF-8 streams and writing values out, comparing JSON
 * structurally, rejecting duplicate child components, finding points or entities by a cloudId tag
 * with a station-ord fallback, checking point read and write permissions, and a few station
 * lookups. It also makes sure a cloud authentication scheme exists and hides SAS signatures in
 * URLs before they are logged. The class holds no mutable state. Its shared fields are a logger, a
 * lexicon, a fallback context and the set of query keys that mark a URL as SAS.
 */
package com.tridium.cloudLink;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.json.JSONUtil;
import com.tridium.sys.Nre;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.query.BQueryResult;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * Utility functions
 */
public final class CloudLinkUtils
{
  /**
   * The private constructor stops instantiation, since every member is static.
   */
  private CloudLinkUtils()
  {
  }

  // /////////////////////////////////////////////////////////////////
  // Modules
  // /////////////////////////////////////////////////////////////////

  public static boolean isModuleLoaded(String moduleName)
  {
    try
    {
      // Loading goes through the module manager with the rt runtime profile. A null result and any
      // thrown exception both count as not loaded, so this never throws.
      return Nre.getModuleManager().loadModule(moduleName, RuntimeProfile.rt) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  // /////////////////////////////////////////////////////////////////
  // REST API
  // /////////////////////////////////////////////////////////////////

  public static Map<String, Object> makeSasTokenAuthHeaderMap(String sasToken)
  {
    // The SAS token is used as the header value as-is, with no scheme prefix. The singleton map is
    // immutable, so callers cannot add more headers to it.
    return Collections.singletonMap("Authorization", sasToken);
  }

  public static Map<String, Object> makeBearerTokenAuthHeaderMap(String token)
  {
    // A mutable HashMap is used so callers can add more headers. A token "abc" becomes the header
    // value "Bearer abc".
    Map<String, Object> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + token);
    return headers;
  }

  // /////////////////////////////////////////////////////////////////
  // IO helper functions
  // /////////////////////////////////////////////////////////////////

  public static JSONObject fromInputStreamToJsonObject(InputStream in)
  {
    try
    {
      // The reader decodes UTF-8. Try-with-resources closes the reader and with it the given
      // stream, so the caller must not reuse the stream afterwards.
      try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
        return new JSONObject(new JSONTokener(reader));
      } // This will auto close the streams
    }
    catch (Exception e)
    {
      // Any read or parse failure is rethrown wrapped in an unchecked RuntimeException, so callers
      // need no checked-exception handling.
      throw new RuntimeException(e);
    }
  }

  public static JSONArray fromInputStreamToJsonArray(InputStream in)
  {
    try
    {
      try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
        return new JSONArray(new JSONTokener(reader));
      } // This will auto close the streams
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * The returned consumer converts obj only when it runs, not when it is created. A null obj
   * writes zero bytes, and the stream is neither flushed nor closed here.
   */
  public static Consumer<OutputStream> fromStringToOutputStreamFunc(Object obj)
  {
    return out ->
    {
      try
      {
        out.write(Objects.toString(obj, "").getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    };
  }

  // /////////////////////////////////////////////////////////////////
  // JSON docs helper functions
  // /////////////////////////////////////////////////////////////////

  // Parses both strings as JSON objects and compares them.
  public static boolean jsonEquivalent(String s1, String s2)
  {
    Objects.requireNonNull(s1, "jsonEquivalent(): JSON String 1 must not be null");
    Objects.requireNonNull(s2, "jsonEquivalent(): JSON String 2 must not be null");

    // Both strings must parse as JSON objects before the structural comparison runs.
    return jsonEquivalent(new JSONObject(s1), new JSONObject(s2));
  }

  // Compares two arrays element by element, recursing into nested objects and arrays.
  public static boolean jsonEquivalent(JSONArray a1, JSONArray a2)
  {
    Objects.requireNonNull(a1, "jsonEquivalent(): JSONArray 1 must not be null");
    Objects.requireNonNull(a2, "jsonEquivalent(): JSONArray 2 must not be null");

    // Arrays match only with the same elements at the same positions, so [1,2] and [2,1] are not
    // equivalent.
    if (a1.length() != a2.length())
    {
      return false;
    }

    for (int i = 0; i < a1.length(); i++)
    {
      Object item1 = a1.get(i);
      Object item2 = a2.get(i);
      // A nested container must match its counterpart in kind. Any other value is compared by its
      // toString form, so the number 1 and the string "1" count as equal.
      if (item1 instanceof JSONObject)
      {
        if (!(item2 instanceof JSONObject))
        {
          return false;
        }
        if (!jsonEquivalent((JSONObject) item1, (JSONObject) item2))
        {
          return false;
        }
      }
      else if (item1 instanceof JSONArray)
      {
        if (!(item2 instanceof JSONArray))
        {
          return false;
        }
        if (!jsonEquivalent((JSONArray) item1, (JSONArray) item2))
        {
          return false;
        }
      }
      else if (!Objects.toString(item1).equals(Objects.toString(item2)))
      {
        return false;
      }
    }

    return true;
  }

  // Compares two objects key by key in sorted key order, recursing into nested objects and arrays.
  public static boolean jsonEquivalent(JSONObject o1, JSONObject o2)
  {
    Objects.requireNonNull(o1, "jsonEquivalent(): JSONObject 1 must not be null");
    Objects.requireNonNull(o2, "jsonEquivalent(): JSONObject 2 must not be null");

    // The equal-length check together with the paired key walk means both objects must have
    // exactly the same key set.
    if (o1.length() != o2.length())
    {
      return false;
    }

    // Sorting the keys makes the result independent of insertion order. {"a":1,"b":2} and
    // {"b":2,"a":1} both walk a then b.
    Iterator<?> keys1 = JSONUtil.sortedKeys(o1);
    Iterator<?> keys2 = JSONUtil.sortedKeys(o2);

    while (keys1.hasNext())
    {
      if (!keys2.hasNext())
      {
        return false;
      }
      String key1 = Objects.toString(keys1.next());
      String key2 = Objects.toString(keys2.next());
      if (!key1.equals(key2))
      {
        return false;
      }
      Object value1 = o1.get(key1);
      // Looking up value2 by key1 is sound because key1 was just shown to equal key2.
      Object value2 = o2.get(key1);
      if (value1 instanceof JSONObject)
      {
        if (!(value2 instanceof JSONObject))
        {
          return false;
        }
        if (!jsonEquivalent((JSONObject) value1, (JSONObject) value2))
        {
          return false;
        }
      }
      else if (value1 instanceof JSONArray)
      {
        if (!(value2 instanceof JSONArray))
        {
          return false;
        }
        if (!jsonEquivalent((JSONArray) value1, (JSONArray) value2))
        {
          return false;
        }
      }
      else if (!Objects.toString(value1).equals(Objects.toString(value2)))
      {
        return false;
      }
    }
    if (keys2.hasNext())
    {
      return false;
    }

    return true;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Check for duplicates
  // ///////////////////////////////////////////////////////////////////////

  public static void checkParentForDuplicates(BComponent parent, BComponent child, Type expectedParentType, boolean onlyFrozen, Context cx)
  {
    // The parent must be of the expected type or a subtype, or IllegalParentException is raised
    // naming both types.
    if (!parent.getType().is(expectedParentType))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] { parent.getType(), child.getType() });
    }

    SlotCursor<Property> slots = parent.getProperties();
    // Only properties whose value is an instance of the child's class are visited. Exact type
    // equality below then narrows this further.
    while (slots.next(child.getClass()))
    {
      BValue val = slots.get();
      // Skipping the child itself lets a child that is already added be re-checked without
      // clashing with itself.
      if (val != child && child.getType().equals(val.getType()))
      {
        // With onlyFrozen false, any other sibling of the same type throws. With it true, the
        // method throws only when the child has no slot yet or sits in a dynamic slot, so a child
        // in a frozen slot tolerates same-typed siblings.
        if (!onlyFrozen || ((child.getPropertyInParent() == null) || child.getPropertyInParent().isDynamic()))
        {
          throw new IllegalChildException("cloudLink", "illegalDuplicate.parentType.childType", new Object[] { parent.getType(), child.getType() });
        }
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////
  // Finding items
  // ///////////////////////////////////////////////////////////////////////

  public static BControlPoint findPoint(String messageId, String cloudId)
  {
    BControlPoint point = null;
    // Query for a point tagged with the cloudId
    try
    {
      // The facets carry the cloudId under the name that the query refers to as {cloudId}.
      BFacets facets = BFacets.make("cloudId", cloudId);
      // The NEQL query runs over the whole station from the root slot and matches anything whose
      // nc:cloudId tag equals the given id.
      BOrd ord = BOrd.make("station:|slot:/|neql:nc:cloudId = {cloudId}");

      try (TableCursor<BIEntity> cursor = ((BQueryResult) ord.get(Sys.getStation(), facets)).cursor())
      {
        Iterator<? extends BIObject> resultIterator = cursor.iterator();
        // Only the first match is used. Any further matches with the same cloudId are ignored.
        if (resultIterator.hasNext())
        {
          point = (BControlPoint) resultIterator.next().as(BControlPoint.class);
        }
      }
    }
    catch (Exception ex)
    {
      // Query failures are logged at CONFIG. The stack trace is attached only when FINE is
      // enabled, and the message is built lazily through the supplier.
      log.log(Level.CONFIG, log.isLoggable(Level.FINE) ? ex : null, () -> String.format("Error getting point by cloudId (%s) %s", cloudId, messageId));
    }

    if (point == null)
    {
      // Fall back to treating the cloudId as a station ord
      try
      {
        // As a fallback, the cloudId is treated as a path under the station. For example,
        // "slot:/Drivers/Point1" becomes "station:|slot:/Drivers/Point1".
        BOrd ord = BOrd.make("station:|" + cloudId);
        point = (BControlPoint) ord.get().as(BControlPoint.class);
      }
      catch (Exception ignore)
      {
        // If both lookups fail, null is returned and callers must handle it.
        log.info(() -> String.format("unable to find point corresponding to cloudId %s %s", cloudId, messageId));
      }
    }

    return point;
  }

  /**
   * Works the same way as findPoint, but returns whatever object matched without narrowing it to a
   * control point.
   */
  public static BIObject findEntity(String messageId, String cloudId)
  {
    BIObject entity = null;

    // Query for an entity tagged with the cloudId
    try
    {
      BFacets facets = BFacets.make("cloudId", cloudId);
      BOrd ord = BOrd.make("station:|slot:/|neql:nc:cloudId = {cloudId}");

      try (TableCursor<BIEntity> cursor = ((BQueryResult) ord.get(Sys.getStation(), facets)).cursor())
      {
        Iterator<? extends BIObject> resultIterator = cursor.iterator();
        if (resultIterator.hasNext())
        {
          entity = resultIterator.next();
        }
      }
    }
    catch (Exception ex)
    {
      log.log(Level.CONFIG, log.isLoggable(Level.FINE) ? ex : null, () -> String.format("Error getting entity by CloudId (%s) %s", cloudId, messageId));
    }

    if (entity == null)
    {
      // Fall back to treating the cloudId as a station ord
      try
      {
        BOrd ord = BOrd.make("station:|" + cloudId);
        entity = ord.get();
      }
      catch (Exception ignore)
      {
        log.info(() -> String.format("unable to find entity corresponding to id %s %s", cloudId, messageId));
      }
    }

    return entity;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Permissions
  // ///////////////////////////////////////////////////////////////////////

  public static boolean isPointReadAllowed(BControlPoint point, Context cx)
  {
    // The operator flag on the point's slot in its parent decides whether operator-level or
    // admin-level read permission is required.
    if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
    {
      return point.getPermissions(cx).hasOperatorRead();
    }

    return point.getPermissions(cx).hasAdminRead();
  }

  public static boolean isPointWriteAllowed(BControlPoint point, Context cx)
  {
    // Follows the same rule as the read check: operator write for operator-flagged slots, admin
    // write otherwise.
    if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
    {
      return point.getPermissions(cx).hasOperatorWrite();
    }

    return point.getPermissions(cx).hasAdminWrite();
  }

  // ///////////////////////////////////////////////////////////////////////
  // Misc
  // ///////////////////////////////////////////////////////////////////////

  public static List<BOrd> findCloudConnectionServiceOrds()
  {
    try
    {
      // Having zero services or several services is only logged, not treated as an error. The nav
      // ords of all services found are returned.
      BComponent[] services = Sys.getServices(BCloudConnectionService.TYPE);
      if (services.length == 0)
      {
        log.info(() -> "No Cloud Connection Services defined.");
      }
      else if (services.length > 1)
      {
        log.info(() -> "Multiple Cloud Connection Services defined.");
      }

      return Arrays.stream(services).map(s -> s.getNavOrd()).collect(Collectors.toList());
    }
    catch (Exception e)
    {
      log.warning(() -> String.format("Failed to retrieve Cloud Connection Service: %s", e.getMessage()));
      // On any failure the result is an empty list, never null.
      return Collections.emptyList();
    }
  }

  public static String makeMultiMapString(Map<String, List<String>> multiMap)
  {
    // For example, {a=[1,2]} renders as "{a=[1, 2]}", and an empty map gives "{}". Entry order
    // follows the map's own iteration order.
    return multiMap.keySet().stream()
      .map(key -> key + '=' + multiMap.get(key).toString())
      .collect(Collectors.joining(", ", "{", "}"));
  }

  public static String checkVersionMatch()
  {
    // An empty result means the versions match. Only major and minor numbers are compared, so
    // 4.10.1 against 4.10.3 matches, while 4.10 against 4.11 yields the lexicon mismatch text.
    String versionMismatchMessage = "";
    Version clVersion = BCloudConnectionService.TYPE.getVendorVersion();
    Version niagaraVersion = Sys.getStation().getType().getVendorVersion();
    if (clVersion.major() != niagaraVersion.major() || clVersion.minor() != niagaraVersion.minor())
    {
      versionMismatchMessage = lex.getText("ccs.versionMismatch", new Object[] { clVersion.toString(), niagaraVersion.toString() });
    }
    return versionMismatchMessage;
  }

  public static String getFileNameWithoutExtension(String fileName)
  {
    // Null names and one-character names are rejected with IllegalArgumentException.
    if (fileName != null && fileName.length() > 1)
    {
      // Everything from the first dot on is dropped, so "report.tar.gz" gives "report".
      return fileName.split("\\.")[0];
    }
    else
    {
      throw new IllegalArgumentException("Cannot remove extension from the given file name " + fileName);
    }
  }

  /**
   * A shared context that is equal only to itself. The constant hash code stays consistent with
   * identity equality, and toString gives a recognisable name in logs.
   */
  public static final Context fallbackContext = new BasicContext()
  {
    @Override
    public boolean equals(Object obj)
    {
      return this == obj;
    }

    @Override
    public int hashCode()
    {
      return 1;
    }

    @Override
    public String toString()
    {
      return "cloudLink:fallbackContext";
    }
  };

  /**
   * Ensure that BCloudAuthenticationScheme is created in the station
   */
  public synchronized static void ensureAuthenticationInfrastructure()
  {
    // The authentication service must be present in the station. The scheme is added under a fixed
    // name only when no BCloudAuthenticationScheme child exists, and synchronization keeps two
    // concurrent callers from both adding one.
    BAuthenticationService authService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE).as(BAuthenticationService.class);

    BAuthenticationScheme[] schemes = authService.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);
    if (schemes.length == 0)
    {
      authService.getAuthenticationSchemes().add("cloudAuthenticationScheme", new BCloudAuthenticationScheme());
    }
  }

  /**
   * Placeholder written in place of the sig value in SAS URLs.
   */
  private static final String REDACT = "******";

  /**
   * Converts a URL into a string that is suitable for logging - sensitive data is redacted
   */
  public static String prepareUrlForLogging(URL url)
  {
    // A null URL gives an empty string so it can be logged directly.
    if (url == null)
    {
      return "";
    }

    String urlStr = url.toString();
    String query = url.getQuery();
    // A URL with no query cannot carry a signature and is returned unchanged.
    if (query == null)
    {
      return urlStr;
    }

    // Create a map that contains all the query parts
    Map<String, String> paramMap = new LinkedHashMap<>();
    String[] pairs = query.split("&");
    for (String pair : pairs)
    {
      String[] param = pair.split("=");
      String key = param[0];
      String value = param.length > 1 ? param[1] : "";
      // The LinkedHashMap keeps the original parameter order for the rebuild. With duplicate keys,
      // the last value wins.
      paramMap.put(key, value);
    }

    // Is this a S.A.S.
    boolean isSas = paramMap.keySet().containsAll(MINIMUM_SAS_KEYS);
    // Only a URL carrying all five keys in MINIMUM_SAS_KEYS is treated as SAS. Any other URL is
    // returned unchanged.
    if (!isSas)
    {
      return urlStr;
    }

    // Overwrite the sig with a redacted string
    paramMap.put("sig", REDACT);

    // Build the query string
    StringBuilder queryBuilder = new StringBuilder();
    for (Map.Entry<String, String> entry : paramMap.entrySet())
    {
      if (queryBuilder.length() > 0)
      {
        queryBuilder.append('&');
      }
      queryBuilder.append(entry.getKey()).append('=').append(entry.getValue());
    }

    // Build the redacted URL
    return url.getProtocol() + "://"
        + url.getHost() + (url.getPort() > -1 ? ':' + Integer.toString(url.getPort()) : "")
        + (url.getPath() != null ? url.getPath() : "")
        + (queryBuilder.length() > 0 ? '?' + queryBuilder.toString() : "")
        + (url.getRef() != null ? '#' + url.getRef() : "");
  }

  /**
   * These query keys must all be present together for a URL to be redacted as SAS.
   */
  private static final Set<String> MINIMUM_SAS_KEYS = new HashSet<>(Arrays.asList("sv", "sr", "sp", "se", "sig"));

  /**
   * Returns true only when a parent component exists and its component space is a proxy space. An
   * unparented complex gives false.
   */
  public static boolean isParentInProxyComponentSpace(BComplex complex)
  {
    BComponent parentComponent = complex.getParentComponent();
    if (parentComponent != null)
    {
      BComponentSpace compSpace = parentComponent.getComponentSpace();
      if (compSpace != null && compSpace.isProxyComponentSpace())
      {
        return true;
      }
    }

    return false;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Fields
  // ///////////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.util");
  /**
   * Supplies the localized version-mismatch text used by checkVersionMatch.
   */
  private static final Lexicon lex = Lexicon.make("cloudLink");

}
