package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagGroupInfo;

/**
 * BWriteTagGroupCommand is the base class for tag group command handlers.
 */
@NiagaraType
public class BWriteTagGroupCommand
  extends BBaseTagCommand
{
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BWriteTagGroupCommand.class);

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  public static final String MSG_TEMPLATE = "WriteTagGroupCommand: %s [cloud id %s], %s command [msg id %s]";
  private final Id tagGroupId = Id.newId("n:tagGroup");

  /////////////////////////////////////////////////////////////////
  // Method
  /////////////////////////////////////////////////////////////////

  protected boolean writeTagGroup(String messageId, String cloudId, String namespace, String tagGroup, Context cx)
  {

    BIObject entity = CloudLinkUtils.findEntity(messageId, cloudId);

    if(!(entity instanceof Entity) || !isWriteAllowed(entity, cx))
    {
      log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for entity", cloudId, "aborting", messageId));
      return false;
    }

    if (excludedNamespaceSet.contains(namespace))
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

    Id tagGroupName = Id.newId(namespace, tagGroup);
    Optional<TagGroupInfo> optTagGroupInfo = dictionary.getTagGroupDefinitions().getTagGroup(tagGroupName);

    if(!optTagGroupInfo.isPresent())
    {
      log.info(() -> String.format(MSG_TEMPLATE,
        "Unable to locate tag group with name " + tagGroup + " in namespace " + namespace,
        cloudId, "aborting", messageId));
      return false;
    }

    BTagGroupInfo info = (BTagGroupInfo)optTagGroupInfo.get();
    Relations relations = ((Entity)entity).relations();

    for(Relation relation : relations.getAll(tagGroupId))
    {
      if(relation.getEndpoint() == info)
      {
        // already has this tag group - no change needed
        return true;
      }
    }

    // Build the tag group relation and add it
    BRelation relation = new BRelation(tagGroupId, info.getSlotPathOrd());
    if (relations.add(relation) != null)
    {
      BComplex parent = relation.getParent();
      Property property = relation.getPropertyInParent();
      parent.setFlags(property, Flags.READONLY);
      parent.setFacets(property, BFacets.make("tg__", true));
      return true;
    }

    return false;
  }

}
