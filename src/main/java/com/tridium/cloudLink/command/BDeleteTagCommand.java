package com.tridium.cloudLink.command;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

@NiagaraType
public class BDeleteTagCommand extends BBaseTagCommand
{

  protected boolean deleteTag(String msgId, String cloudId, String namespace, String tagName,
                              Context cx)
  {
    boolean deleted = false;

    BIObject biObj = CloudLinkUtils.findEntity(msgId, cloudId);
    if ((biObj instanceof Entity) && isWriteAllowed(biObj, cx))
    {
      if (excludedNamespaceSet.contains(namespace))
      {
        log.info(() -> String.format(MSG_TEMPLATE, "Delete of tags contained in " + namespace + " are not allowed.", cloudId, "aborting", msgId));
      }
      else
      {
        BTagDictionaryService tagDictionaryService = (BTagDictionaryService) Sys.getService(BTagDictionaryService.TYPE);
        Optional<TagDictionary> optTagDictionary = tagDictionaryService.getTagDictionary(namespace);

        if (!optTagDictionary.isPresent())
        {
          log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate tag dictionary with namespace " + namespace, cloudId, "aborting", msgId));
        }
        else
        {
          BTagDictionary tagDictionary = (BTagDictionary) optTagDictionary.get();
          Id tagId = Id.newId(namespace, tagName);
          Optional<TagInfo> optTagDef = tagDictionary.getTagDefinitions().getTag(tagId);
          if (!optTagDef.isPresent())
          {
            log.info(() -> String.format(MSG_TEMPLATE, "Unable to locate tag with name " + tagName + " in namespace " + namespace, cloudId, "aborting", msgId));
          }
          else
          {
            deleted = TagUtil.deleteTag((BIEntity) biObj, tagId);
          }
        }
      }
    }
    else
    {
      log.info(() -> String.format(MSG_TEMPLATE, "Insufficient permissions for entity", cloudId, "aborting", msgId));
    }

    return deleted;
  }

  public static final String MSG_TEMPLATE = "DeleteTagCommand: %s [cloud id %s], %s command [msg id %s]";

//region Type
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BDeleteTagCommand.class);
//endregion Type

}
