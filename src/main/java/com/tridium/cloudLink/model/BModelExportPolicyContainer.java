package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BModelChannel;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModelExportPolicyContainer implements the container which houses all policy descriptors for the
 * model channel.
 */

@NiagaraType
public class BModelExportPolicyContainer
  extends BComponent
{
  public BModelExportPolicyContainer() {}

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BModelExportPolicyContainer.class);

  // region BIRestrictedComponent

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BModelChannel;
  }
  // endregion BIRestrictedComponent

  // region PolicyContainer

  public final BModelChannel getChannel()
  {
    return (BModelChannel) getParent();
  }
  // endregion PolicyContainer

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return (child instanceof BModelExportPolicy);
  }
}
