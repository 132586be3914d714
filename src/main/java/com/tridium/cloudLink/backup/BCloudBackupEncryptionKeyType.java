package com.tridium.cloudLink.backup;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCloudBackupEncryptionKeyType represents the type of key
 * used for encrypting the cloud backup files.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("systemPassphrase"),
    @Range("password")
  },
  defaultValue = "systemPassphrase"
)
public final class BCloudBackupEncryptionKeyType
  extends BFrozenEnum
{

  //region Enum Ranges

  /**
   * Get the {@code systemPassphrase} enum range definition.
   * Use the system passphrase to encrypt the cloud backup files.
   */
  @Generated
  public static final int SYSTEM_PASSPHRASE = 0;

  /**
   * Get the {@code password} enum range definition.
   * Use the password configured by the user to encrypt the cloud backup files.
   */
  @Generated
  public static final int PASSWORD = 1;

  //endregion Enum Ranges

  //region Variants

  @Generated
  public static final BCloudBackupEncryptionKeyType systemPassphrase = new BCloudBackupEncryptionKeyType(SYSTEM_PASSPHRASE);
  @Generated
  public static final BCloudBackupEncryptionKeyType password = new BCloudBackupEncryptionKeyType(PASSWORD);

  //endregion Variants

  //region Factory Methods

  @Generated
  public static BCloudBackupEncryptionKeyType make(int ordinal)
  {
    return (BCloudBackupEncryptionKeyType) systemPassphrase.getRange().get(ordinal, false);
  }

  @Generated
  public static BCloudBackupEncryptionKeyType make(String tag)
  {
    return (BCloudBackupEncryptionKeyType) systemPassphrase.getRange().get(tag);
  }

  //endregion Factory Methods

  //region Constructor

  @Generated
  private BCloudBackupEncryptionKeyType(int ordinal)
  {
    super(ordinal);
  }

  //endregion Constructor

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudBackupEncryptionKeyType.class);

  //endregion Type

  //region Fields

  @Generated
  public static final BCloudBackupEncryptionKeyType DEFAULT = BCloudBackupEncryptionKeyType.systemPassphrase;

  //endregion Fields

  //region Object

  @Override
  public String getDisplayTag(Context cx)
  {
    String text = getLexicon().get(TYPE.getTypeName() + '.' + getTag() + ".displayTag");
    return text == null ? super.getDisplayTag(cx) : text;
  }

  //endregion Object

  //region Accessors

  /**
   * Returns {@code true} if this enum value is for using a configured password
   * to encrypt the cloud backup files.
   *
   * @return true if a configured password should be used.
   */
  public boolean isPassword()
  {
    return this == password;
  }

  /**
   * Returns {@code true} if this enum value is for using the system
   * passphrase to encrypt the cloud backup files.
   *
   * @return true if the system passphrase should be used.
   */
  public boolean isSystemPassphrase()
  {
    return this == systemPassphrase;
  }

  //endregion Accessors

}
