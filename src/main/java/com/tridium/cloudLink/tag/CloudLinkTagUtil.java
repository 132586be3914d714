/*
 * Keeps tag dictionaries and tag rules in place for the cloud model and reads its tags.
 * getOrAddTagDictionary asks the station's BTagDictionaryService for a namespace and falls back to
 * addTagDictionary only when none is registered. addTagDictionary either decodes a .bog file and
 * hands the tree to importTagDictionaries, or resolves the location as an ord; both paths copy the
 * dictionary into the service. The remaining helpers build tag rules and property-supplied tags,
 * read the telemetry ID, and filter entities and relations by the excluded tag.
 */
package com.tridium.cloudLink.tag;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.tag.condition.BIsPointProxyTypeCondition;
import com.tridium.tagdictionary.condition.BIsTypeCondition;
import com.tridium.util.CompUtil;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BTypeSpec;

public final class CloudLinkTagUtil
{
  private CloudLinkTagUtil()
  {
  }

  /**
   * Instantiates the tag dictionary with {@code namespace}.
   * If absent and a file path, instantiated on {@link BTagDictionaryService}
   * using the filepath of the dictionary
   * @param namespace namespace of the dictionary
   * @param dictionaryLocation optional file path to the dictionary
   * @return the loaded dictionary
   */
  public static BSmartTagDictionary getOrAddTagDictionary(
    String namespace,
    String dictionaryLocation)
  {
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
    // orElseGet evaluates the loader lazily, so nothing is read from disk when the namespace
    // already exists; the entry found must be a BSmartTagDictionary or the cast throws
    // ClassCastException.
    return (BSmartTagDictionary)tagDictionaryService.getTagDictionary(namespace)
      .orElseGet(() -> addTagDictionary(namespace, dictionaryLocation));
  }

  /**
   * Every failure inside the try (a null location, decoding, resolving, copying, or not finding
   * the namespace afterwards) is logged and rethrown as a RuntimeException naming the location and
   * namespace; it does not check whether the namespace is already present.
   */
  public static BSmartTagDictionary addTagDictionary(
    String namespace,
    String dictionaryLocation)
  {
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
    try
    {
      // Handle a .bog component file
      if (dictionaryLocation.endsWith(".bog"))
      {
        BComponent dictFolder;
        // try-with-resources closes the decoder as soon as the document is decoded, before any
        // copying starts.
        try(ValueDocDecoder docDecoder = new ValueDocDecoder(BOrd.make(dictionaryLocation)))
        {
          dictFolder = docDecoder.decodeDocument().asComponent();
        }
        return importTagDictionaries(dictFolder, namespace);
      }

      // Otherwise resolve the dictionary directly from its ord
      BSmartTagDictionary smartTagDictionary = (BSmartTagDictionary) BOrd.make(dictionaryLocation).resolve().get();
      Mark mark = new Mark(smartTagDictionary, smartTagDictionary.getName());
      // Mark.copyTo adds a copy of the dictionary under the service, keeping its name; the lookup
      // below is by namespace, not by that name.
      mark.copyTo(tagDictionaryService, null);

      return (BSmartTagDictionary)tagDictionaryService.getTagDictionary(namespace)
        .orElseThrow(() -> new Exception("Unable to access dictionary after copy"));
    }
    catch (Exception e)
    {
      String errorMessage = String.format("Unable to load tag dictionary from %s with namespace %s",
        dictionaryLocation, namespace);
      // The SEVERE message is always logged, but the stack trace is attached only when FINE is
      // enabled for this logger.
      log.log(Level.SEVERE, errorMessage, log.isLoggable(Level.FINE) ? e : null);
      throw new RuntimeException(errorMessage, e);
    }
  }

  /**
   * Walks every BTagDictionary below dictFolder and copies the first whose namespace matches
   * exactly (case-sensitive), ignoring any later ones; no match throws, and addTagDictionary wraps
   * that in a RuntimeException.
   */
  private static BSmartTagDictionary importTagDictionaries(BComponent dictFolder, String namespace) throws Exception
  {
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
    for (BTagDictionary dictionary : (BTagDictionary[]) CompUtil.getDescendants(dictFolder, BTagDictionary.class))
    {
      if (dictionary.getNamespace().equals(namespace))
      {
        Mark mark = new Mark(dictionary, dictionary.getName());
        mark.copyTo(tagDictionaryService, null);
        return (BSmartTagDictionary) tagDictionaryService.getTagDictionary(namespace)
          .orElseThrow(() -> new Exception("Unable to access dictionary after copy"));
      }
    }
    throw new Exception("Tag dictionary with namespace [" + namespace + "] not found");
  }

  /**
   * Builds a rule whose only setting is a BIsPointProxyTypeCondition for the given proxy extension
   * type spec; tags are left for the caller to add.
   */
  public static BTagRule makeProxyPointTagRule(String extTypeSpec)
  {
    BIsPointProxyTypeCondition condition = new BIsPointProxyTypeCondition();
    condition.setProxyExtType(BTypeSpec.make(extTypeSpec));
    BTagRule ret = new BTagRule();
    ret.setCondition(condition);
    return ret;
  }

  /**
   * Builds a rule whose only setting is a BIsTypeCondition matching objects of the given type
   * spec.
   */
  public static BTagRule makeTagRule(String typeSpec)
  {
    BIsTypeCondition condition = new BIsTypeCondition();
    condition.setObjectType(BTypeSpec.make(typeSpec));
    BTagRule ret = new BTagRule();
    ret.setCondition(condition);
    return ret;
  }

  public static BPropertySuppliedTag createTag(List<String> driverSlotNames)
  {
    BPropertySuppliedTag ret = new BPropertySuppliedTag();
    BVector propNames = new BVector();
    // Each name is stored as a BString under a slot of the same name, so every entry must be
    // usable as a distinct slot name on the vector.
    driverSlotNames.forEach(s -> propNames.add(s, BString.make(s)));
    ret.setPropertyNames(propNames);
    return ret;
  }

  /**
   * Same as the overload above, but also sets the tag's separator.
   */
  public static BPropertySuppliedTag createTag(String seperator, List<String> driverSlotNames)
  {
    BPropertySuppliedTag ret = new BPropertySuppliedTag();
    ret.setSeparator(seperator);
    BVector propNames = new BVector();
    driverSlotNames.forEach(s -> propNames.add(s, BString.make(s)));
    ret.setPropertyNames(propNames);
    return ret;
  }

  /**
   * Get the telemetry ID for the given entity.
   *
   * @param entity The entity to get the telemetry ID for
   * @return The telemetry ID for the entity
   */
  public static Optional<BIDataValue> getTelemetryId(BIEntity entity)
  {
    // Looks the telemetry ID up through the tag API rather than by slot.
    return TagUtil.getTag(entity, CloudLinkConstants.TELEMETRY_ID);
  }

  /**
   * Get the telemetry ID for the given component.
   *
   * @param component The component to get the telemetry ID for
   * @return The telemetry ID for the component
   */
  public static Optional<BIDataValue> getTelemetryId(BComponent component)
  {
    // Reads the escaped tag slot straight off the component; a missing slot gives null, which
    // fails the instanceof check, as does any value that is not a BIDataValue, so both yield an
    // empty Optional.
    BValue tagVal = component.get(CloudLinkConstants.ESCAPED_TELEMETRY_ID_TAG);
    if (tagVal instanceof BIDataValue)
    {
      return Optional.of((BIDataValue) tagVal);
    }

    return Optional.empty();
  }

  /////////////////////////////////////////////////////////////////
  // Functions for filtering entities based on the excluded tag
  /////////////////////////////////////////////////////////////////

  public static final Predicate<Entity> entityExcludedFromModel =
    entity -> entity.tags().contains(CloudLinkConstants.EXCLUDED);
  public static final Predicate<Entity> entityIncludedInModel =
    entityExcludedFromModel.negate();

  /**
   * A relation counts as excluded when its endpoint entity carries the excluded tag; tags on the
   * relation itself are not checked.
   */
  public static final Predicate<Relation> relationExcludedFromModel =
    relation ->
    {
      Entity endpoint = relation.getEndpoint();
      return entityExcludedFromModel.test(endpoint);
    };
  public static final Predicate<Relation> relationIncludedInModel =
    relationExcludedFromModel.negate();

  /**
   * Same logger name as in BIsPointProxyTypeCondition, so both share one logging level.
   */
  final static Logger log = Logger.getLogger("cloudLink.tag");
}
