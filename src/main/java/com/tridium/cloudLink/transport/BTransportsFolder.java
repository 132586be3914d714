package com.tridium.cloudLink.transport;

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

@NiagaraType
public final class BTransportsFolder extends BFolder implements BIRestrictedComponent
{
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BTransportsFolder.class);

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractTransport.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("TransportsFolder.icon"));
  }

  public BAbstractTransport getTransport(String transportType, String authenticatorId)
  {
    if ( transportType == null ) return null;
    BAbstractTransport[] transports = getChildren(BAbstractTransport.class);
    for ( BAbstractTransport transport : transports )
    {
      if (transportType.equals(transport.getTransportType()))
      {
        if ( !(transport instanceof BAbstractConnectedTransport) )
        {
          return transport;
        }
        else
        {
          if ( ((BAbstractConnectedTransport)transport).getAuthenticatorId().equals(authenticatorId) )
          {
            return transport;
          }
        }
      }
    }

    return null;
  }

  public List<BAbstractTransport> getTransports()
  {
    BAbstractTransport[] transports = getChildren(BAbstractTransport.class);
    return new ArrayList<>(Arrays.asList(transports));
  }

  public BCloudConnectionService getConnectionService()
  {
    return (BCloudConnectionService) getParent();
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }

  private static final Lexicon lex = Lexicon.make("cloudLink");
}
