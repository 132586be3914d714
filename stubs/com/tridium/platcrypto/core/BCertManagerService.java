// Stand-in for the Niagara framework's com.tridium.platcrypto.core.BCertManagerService: holds only what cloudLink calls.
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.CoreCryptoManager;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's certificate manager: its key store and user trust store (the files in the station folder). */
public class BCertManagerService extends BAbstractService implements ICryptoManager
{
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);
  @Override public Type getType() { return TYPE; }

  @Override public IKeyStore getKeyStore() { return CoreCryptoManager.get().getKeyStore(); }
  @Override public ITrustStore getUserTrustStore() { return CoreCryptoManager.get().getUserTrustStore(); }
}
