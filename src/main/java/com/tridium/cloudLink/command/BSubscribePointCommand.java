package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BSubscribePointCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BSubscribePointCommand.class);

  protected Boolean subscribePoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);

    if(point == null) return false;

    // Check that this point is licensed
    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("SubscribePointCommand: point %s not licensed", pointId));
      return false;
    }

    if(CloudLinkUtils.isPointReadAllowed(point, cx)) {
      cloudPointSubscriber.subscribe(point);
      return true;
    }

    return false;
  }

  protected Boolean unsubscribePoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);

    if(point == null) return false;

    // Check that this point is licensed
    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("UnsubscribePointCommand: point %s not licensed", pointId));
      return false;
    }

    if(CloudLinkUtils.isPointReadAllowed(point, cx)) {
      cloudPointSubscriber.unsubscribe(point);
      return true;
    }
    return false;
  }

  private static void unsubscribeAll() { cloudPointSubscriber.unsubscribeAll(); }

  static class CloudPointSubscriber extends Subscriber {
    public void event(BComponentEvent event) {
      // Purposely empty...
    }
  }

  private static final CloudPointSubscriber cloudPointSubscriber = new CloudPointSubscriber();
}
