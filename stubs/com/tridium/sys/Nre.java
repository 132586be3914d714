// Stand-in for the Niagara framework's com.tridium.sys.Nre: holds only what cloudLink calls.
package com.tridium.sys;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;

/** The runtime environment: the modules on the classpath. */
public final class Nre
{
  /** Receives the station's audit events; the audit history service sets it. */
  public static volatile javax.baja.security.Auditor auditor;

  public static ModuleManager getModuleManager() { return ModuleManager.INSTANCE; }

  /** Loads modules by name; a module is there when one of its types is on the classpath. */
  public static final class ModuleManager
  {
    static final ModuleManager INSTANCE = new ModuleManager();

    public String loadModule(String name, RuntimeProfile profile)
    {
      if (!Sys.getRegistry().hasModule(name)) throw new ModuleException("Module not found: " + name);
      return name;
    }
  }

  private Nre() {}
}
