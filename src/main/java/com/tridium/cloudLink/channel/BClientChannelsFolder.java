package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * BClientChannelsFolder
 * <p>
 * This is a restricted component folder that holds all channels that are used to communicate with a cloud service.
 */
@NiagaraType

@SuppressWarnings("PMD.VariableNamingConventions")
public final class BClientChannelsFolder extends BFolder implements BIRestrictedComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BClientChannelsFolder.class);

/* ------------ End Baja Auto Generated Code ------------- */

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractClientChannel.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("ClientChannelsFolder.icon"));
  }

  public BAbstractClientChannel getChannel(String channelType)
  {
    if (channelType == null)
    {
      return null;
    }

    BAbstractClientChannel[] clientChannels = getChildren(BAbstractClientChannel.class);
    for (BAbstractClientChannel channel : clientChannels)
    {
      if (channelType.equals(channel.getChannelType()))
      {
        return channel;
      }
    }

    return null;
  }

  public List<BAbstractClientChannel> getChannels()
  {
    BAbstractClientChannel[] clientChannels = getChildren(BAbstractClientChannel.class);
    return new ArrayList<>(Arrays.asList(clientChannels));
  }

  public BCloudConnectionService getConnectionService()
  {
    return (BCloudConnectionService)getParent();
  }

  /**
   * Check the parent connection service for duplicates of this folder.
   */
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private static final Lexicon lex = Lexicon.make("cloudLink");
}
