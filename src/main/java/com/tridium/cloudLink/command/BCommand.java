package com.tridium.cloudLink.command;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BCommandsChannel;

import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "enabled",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name="commandId",
      type="BString",
      defaultValue="BString.DEFAULT",
      flags=Flags.READONLY
    )
  }
)
public abstract class BCommand extends BComponent
{

  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BCommandContainer;
  }

  public void stopped() throws Exception
  {
    super.stopped();
    channel = null;
  }

  protected BCommandsChannel getChannel()
  {
    if (channel == null)
    {
      BComplex parent = this.getParent();
      while (!(parent == null || parent instanceof BCommandsChannel))
      {
        parent = parent.getParent();
      }
      channel = (BCommandsChannel) parent;
    }
    return channel;
  }

  protected boolean isLicensed(BControlPoint point)
  {
    return BCloudConnectionService.isLicensed(point);
  }
  protected BCommandsChannel channel;

  protected static final Logger log = Logger.getLogger("cloudLink.channel.command");
  protected static final Logger actionLog = Logger.getLogger("cloudLink.channel.command.action");

  protected static final Logger liclog = Logger.getLogger("cloudLink.license");
  protected static final Logger licdbg = Logger.getLogger("cloudLink.license.debug");

//region Generated Code

////////////////////////////////////////////////////////////////
// Property enabled
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  @Generated
  public static final Property enabled = newProperty(0,true,null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  @Generated
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  @Generated
  public void setEnabled(boolean v) { setBoolean(enabled,v,null); }

////////////////////////////////////////////////////////////////
// Property commandId
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code commandId} property.
   * @see #getCommandId
   * @see #setCommandId
   */
  @Generated
  public static final Property commandId = newProperty(Flags.READONLY,BString.DEFAULT,null);

  /**
   * Get the {@code commandId} property.
   * @see #commandId
   */
  @Generated
  public String getCommandId() { return getString(commandId); }

  /**
   * Set the {@code commandId} property.
   * @see #commandId
   */
  @Generated
  public void setCommandId(String v) { setString(commandId,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCommand.class);
//endregion Generated Code
}
