// Stand-in for the Niagara framework's com.tridium.program.BProgram (type program:Program): holds only what cloudLink names.
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component of the program module, whose types provisioning never installs. */
public class BProgram extends BComponent
{
  public static final Type TYPE = Sys.loadType(BProgram.class);
  @Override public Type getType() { return TYPE; }
}
