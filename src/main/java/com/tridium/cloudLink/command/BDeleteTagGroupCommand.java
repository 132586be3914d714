package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;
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

@NiagaraType
public class BDeleteTagGroupCommand extends BBaseTagCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BDeleteTagGroupCommand.class);

  protected boolean deleteTagGroup(String messageId, String cloudId, String dictionary, String group, Context cx) {
    BIObject e = CloudLinkUtils.findEntity(messageId, cloudId);
    if (e instanceof Entity && isWriteAllowed(e, cx)) {
      if (excludedNamespaceSet.contains(dictionary)) {
        log.info(() -> String.format(MSG_TEMPLATE, "delete of tags contained in " + dictionary + " are not allowed.", cloudId, "aborting", messageId));
        return false;
      }
      BTagDictionaryService service = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);

      Optional<TagDictionary> d = service.getTagDictionary(dictionary);

      if (!d.isPresent()) {
        log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate tag dictionary with namespace " + dictionary, cloudId, "aborting", messageId));
        return false;
      }

      BTagDictionary td = (BTagDictionary) d.get();
      Id tagGroupName = Id.newId(dictionary, group);
      Optional<TagGroupInfo> optTagGroupInfo = td.getTagGroupDefinitions().getTagGroup(tagGroupName);

      if (!optTagGroupInfo.isPresent()) {
        log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate tag group with name " + group + " in namespace " + dictionary, cloudId, "aborting", messageId));
        return false;
      }

      BTagGroupInfo info = (BTagGroupInfo) optTagGroupInfo.get();
      Relations relations = ((Entity)e).relations();
      BRelation r = new BRelation(tagGroupId, info.getSlotPathOrd());
      for (Relation relation : relations.getAll(tagGroupId)) {
        if (relation.getEndpoint().equals(info)) {
          return relations.remove(r);
        }
      }

      return true;
    } else {
      log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for entity", cloudId, "aborting", messageId));
      return false;
    }
  }

  private final Id tagGroupId = Id.newId("n:tagGroup");

  public static final String MSG_TEMPLATE = "DeleteTagGroupCommand: %s [cloud id %s], %s command [msg id %s]";


}
