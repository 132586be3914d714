package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.Relations;
import javax.baja.tag.TagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

@NiagaraType
public class BDeleteRelationCommand extends BBaseTagCommand
{

  protected boolean deleteRelation(String msgId, String sourceCloudId, String targetCloudId,
                                   String namespace, String relationName,
                                   Context cx)
  {
    boolean deleted = false;

    BIObject biSourceObj = CloudLinkUtils.findEntity(msgId, sourceCloudId);
    if ((biSourceObj instanceof Entity) && isWriteAllowed(biSourceObj, cx))
    {
      BIObject biTargetObj = CloudLinkUtils.findEntity(msgId, targetCloudId);
      if ((biTargetObj instanceof Entity) && isWriteAllowed(biTargetObj, cx))
      {
        if (excludedNamespaceSet.contains(namespace))
        {
          log.info(() -> String.format(MSG_TEMPLATE, "Deletes of relations contained in " + namespace + " are not allowed.", sourceCloudId, targetCloudId, "aborting", msgId));
        }
        else
        {
          BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
          Optional<TagDictionary> optTagDictionary = tagDictionaryService.getTagDictionary(namespace);

          if (!optTagDictionary.isPresent())
          {
            log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate tag dictionary with namespace " + namespace, sourceCloudId, targetCloudId, "aborting", msgId));
          }
          else
          {
            BTagDictionary tagDictionary = (BTagDictionary) optTagDictionary.get();
            Id relationId = Id.newId(namespace, relationName);
            Optional<RelationInfo> optRelInfo = tagDictionary.getRelationDefinitions().getRelation(relationId);
            if (!optRelInfo.isPresent())
            {
              log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate relation with name " + relationName + " in namespace " + namespace, sourceCloudId, targetCloudId, "aborting", msgId));
            }
            else
            {
              // At this point the given source entity, relation name, and target entity are valid.
              // We have a valid use case of one entity deleting an outbound relation to another.
              Relations relations = ((Entity) biSourceObj).relations();
              // a relation that doesn't exist counts as deleted
              deleted = true;
              for (Relation relation : relations.getAll(relationId))
              {
                if (relation.getEndpoint() == biTargetObj)
                {
                  deleted = biTargetObj instanceof BComponent ?
                    relations.remove(new BRelation(relationId, ((BComponent) biTargetObj).getSlotPathOrd()))
                    :
                    false;
                  break;
                }
              }
            }
          }
        }
      }
      else
      {
        log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for target entity", sourceCloudId, targetCloudId, "aborting", msgId));
      }
    }
    else
    {
      log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for source entity", sourceCloudId, targetCloudId, "aborting", msgId));
    }

    return deleted;
  }

  public static final String MSG_TEMPLATE = "DeleteRelationCommand: %s [source cloud id %s], [target cloud id %s], %s command [msg id %s]";

//region Type
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BDeleteRelationCommand.class);
//endregion Type

}
