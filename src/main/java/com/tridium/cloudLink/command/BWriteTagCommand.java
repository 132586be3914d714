package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagInfo;
import javax.baja.tag.Tags;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

/**
 * BWriteTagCommand is the base class for tag write command handlers.
 */
@NiagaraType
public abstract class BWriteTagCommand
  extends BBaseTagCommand
{
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BWriteTagCommand.class);

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  public static final String MSG_TEMPLATE = "WriteTagCommand: %s [cloud id %s], %s command [msg id %s]";

  /////////////////////////////////////////////////////////////////
  // Method
  /////////////////////////////////////////////////////////////////

  protected boolean writeTag(String messageId, String cloudId, String namespace, String tag, BIDataValue value, Context cx)
  {

    BIObject entity = CloudLinkUtils.findEntity(messageId, cloudId);

    if(!(entity instanceof Entity) || !isWriteAllowed(entity, cx))
    {
      log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for entity", cloudId, "aborting", messageId));
      return false;
    }

    if(excludedNamespaceSet.contains(namespace))
    {
      log.info(() -> String.format(MSG_TEMPLATE,
        "Writes of tags contained in " + namespace + " are not allowed.",
        cloudId, "aborting", messageId));
      return false;
    }

    BTagDictionaryService dictionaryService = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);

    Optional<TagDictionary> optDictionary = dictionaryService.getTagDictionary(namespace);

    if(!optDictionary.isPresent())
    {
      log.info(() -> String.format(MSG_TEMPLATE,
        "Unable to locate tag dictionary with namespace " + namespace,
        cloudId, "aborting", messageId));
      return false;
    }

    BTagDictionary dictionary = (BTagDictionary)optDictionary.get();

    Id tagName = Id.newId(namespace, tag);
    Optional<TagInfo> optTagInfo = dictionary.getTagDefinitions().getTag(tagName);

    if(!optTagInfo.isPresent())
    {
      log.info(() -> String.format(MSG_TEMPLATE,
        "Unable to locate tag with name " + tag + " in namespace " + namespace,
        cloudId, "aborting", messageId));
      return false;
    }

    TagInfo info = optTagInfo.get();
    TypeInfo typeInfo = info.getTagType();
    BIDataValue tagValue = value;
    if (!tagValue.getType().getTypeInfo().is(typeInfo))
    {
      try
      {
        tagValue = (BIDataValue) ((BIDataValue) typeInfo.getInstance()).decodeFromString(tagValue.toString());
      }
      catch (IOException ex)
      {
        log.log(Level.INFO, log.isLoggable(Level.FINE) ? ex : null, () -> String.format(MSG_TEMPLATE,
          "Unable to convert tag value to expected type for " + tag + " in namespace " + namespace,
          cloudId, "aborting", messageId));
        return false;
      }
    }

    Tags tags = ((Entity)entity).tags();
    Optional<BIDataValue> optTagValue = tags.get(tagName);
    if(optTagValue.isPresent() && optTagValue.get().equals(tagValue))
    {
      // requested value already assigned to tag - no change needed
      return true;
    }

    try
    {
      return ((Entity)entity).tags().set(new Tag(tagName, tagValue));
    }
    catch(IllegalArgumentException | UnsupportedOperationException ex)
    {
      log.log(Level.INFO, log.isLoggable(Level.FINE) ? ex : null, () -> String.format(MSG_TEMPLATE,
        "Unable to set value for " + tag + " in namespace " + namespace,
        cloudId, "aborting", messageId));
      return false;
    }
  }
}
