// Stand-in for the Niagara framework's com.tridium.nre.security.NiagaraBasicPermission: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.security.BasicPermission;

/** A named permission the station's policy grants to module code. */
public final class NiagaraBasicPermission extends BasicPermission
{
  public NiagaraBasicPermission(String name)
  {
    super(name);
  }
}
