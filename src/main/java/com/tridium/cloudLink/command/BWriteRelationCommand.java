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

/**
 * Command that writes a relation between two entities
 *
 */
@NiagaraType
public class BWriteRelationCommand
  extends BBaseTagCommand
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated  
  public static final Type TYPE = Sys.loadType(BWriteRelationCommand.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String MSG_TEMPLATE = "WriteRelationCommand: %s [source cloud id %s], [target cloud id %s], %s command [msg id %s]";

  protected boolean writeRelation(String messageId, String sourceCloudId, String targetCloudId, String namespace, String relationName, Context cx)
  {
    BIObject entity = CloudLinkUtils.findEntity(messageId, sourceCloudId);
    if (!(entity instanceof Entity) || !isWriteAllowed(entity, cx))
    {
      log.info(() -> String.format(MSG_TEMPLATE,
          "Insufficient permissions for source entity",
          sourceCloudId,
          targetCloudId,
          "aborting",
          messageId));
      return false;
    }
    BIObject targetEntity = CloudLinkUtils.findEntity(messageId, targetCloudId);
    if (!(targetEntity instanceof Entity) || !isWriteAllowed(targetEntity, cx))
    {
      log.info(() -> String.format(MSG_TEMPLATE,
          "Insufficient permissions for target entity",
          sourceCloudId,
          targetCloudId,
          "aborting",
          messageId));
      return false;
    }

    // relations in excluded namespaces can't be written
    if (excludedNamespaceSet.contains(namespace))
    {
      log.info(() -> String.format(MSG_TEMPLATE,
          "Writes of relations contained in " + namespace + " are not allowed.",
          sourceCloudId,
          targetCloudId,
          "aborting",
          messageId));
      return false;
    }

    // verify that the relations dictionary and relation exists
    BTagDictionaryService dictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
    Optional<TagDictionary> optDictionary = dictionaryService.getTagDictionary(namespace);
    if (!optDictionary.isPresent())
    {
      log.info(() -> String.format(MSG_TEMPLATE,
          "Unable to locate tag dictionary with namespace " + namespace,
          sourceCloudId,
          targetCloudId,
          "aborting",
          messageId));
      return false;
    }
    BTagDictionary dictionary = (BTagDictionary) optDictionary.get();
    Id relationId = Id.newId(namespace, relationName);
    Optional<RelationInfo> optRelationInfo = dictionary.getRelationDefinitions().getRelation(relationId);
    if (!optRelationInfo.isPresent())
    {
      log.info(() -> String.format(MSG_TEMPLATE,
          "Unable to locate relation with name " + relationName + " in namespace " + namespace,
          sourceCloudId,
          targetCloudId,
          "aborting",
          messageId));
      return false;
    }

    // Relation exists, now see if the source entity has it
    Relations relations = ((Entity) entity).relations();

    // see if the specific relation to the target in question already exists, if
    // so, we're done.
    for (Relation relation : relations.getAll(relationId))
    {
      if (relation.getEndpoint() == targetEntity)
      {
        // we're done
        return true;
      }
    }

    if (targetEntity instanceof BComponent)
    {
      // We can only use BRelations
      BComponent targetComponent = (BComponent) targetEntity;
      Relation newRelation = new BRelation(relationId, targetComponent.getSlotPathOrd());
      Relation relation = relations.add(newRelation);
      return relation != null;
    }
    else
    {
      return false;
    }
  }
}
