// Stand-in for the Niagara framework's com.tridium.authn.NiagaraLoginConfiguration: holds only what cloudLink calls.
package com.tridium.authn;

import java.util.Map;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/** A JAAS configuration of one login module, whatever the application name. */
public class NiagaraLoginConfiguration extends Configuration
{
  public NiagaraLoginConfiguration(String loginModuleName, AppConfigurationEntry.LoginModuleControlFlag flag, Map<String, ?> options)
  {
    entries = new AppConfigurationEntry[] { new AppConfigurationEntry(loginModuleName, flag, options) };
  }

  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String name) { return entries.clone(); }

  private final AppConfigurationEntry[] entries;
}
