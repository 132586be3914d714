/*
 * Contract for key helpers: expose the public key, sign content, and delete or re-password the
 * stored key entry.
 */
package com.tridium.cloudLink.auth;

import java.security.PublicKey;

import javax.baja.security.BPassword;

public interface IKeyStoreHelper
{
  PublicKey getPublicKey() throws Exception;
  void deleteKeyEntry() throws Exception;
  void changeKeyEntryPassword(final BPassword oldPassword, final BPassword newPassword) throws Exception;
  byte[] sign(byte[] content) throws Exception;
}
