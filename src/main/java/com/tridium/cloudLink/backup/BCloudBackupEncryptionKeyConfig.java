package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.util.CloudLinkPasswordValidator;
import com.tridium.cloudLink.util.PasswordValidator;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.user.BPasswordStrength;

/**
 * BCloudBackupEncryptionKeyConfig represents the configuration for
 * the key used to encrypt the cloud backup files.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "encryptionKeyType",
  type = "BCloudBackupEncryptionKeyType",
  defaultValue = "BCloudBackupEncryptionKeyType.systemPassphrase"
)
@NiagaraProperty(
  name = "password",
  type = "BPassword",
  defaultValue = "BPassword.make(\"\")",
  facets = {
    @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"cloudLink:CloudLinkConfirmPasswordFE\")"),
    @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "BString.make(\"webEditors:ConfirmPasswordEditor\")"),
    @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  }
)
public class BCloudBackupEncryptionKeyConfig
  extends BStruct
  implements IPropertyValidator
{

  //region Properties

  /**
   * Slot for the {@code encryptionKeyType} property.
   * This property represents the key that the cloud backups are encrypted with.
   * @see BCloudBackupEncryptionKeyType
   */
  @Generated
  public BCloudBackupEncryptionKeyType getEncryptionKeyType() { return (BCloudBackupEncryptionKeyType) get(encryptionKeyType); }
  @Generated
  public void setEncryptionKeyType(BCloudBackupEncryptionKeyType v) { set(encryptionKeyType, v, null); }

  /** Property definition for {@code encryptionKeyType}. */
  @Generated
  public static final Property encryptionKeyType = newProperty(0, BCloudBackupEncryptionKeyType.systemPassphrase, null);

  /**
   * Slot for the {@code password} property.
   * The password to secure the key used to encrypt the cloud backup files.
   * @see BPassword
   */
  @Generated
  public BPassword getPassword() { return (BPassword) get(password); }
  @Generated
  public void setPassword(BPassword v) { set(password, v, null); }

  /** Property definition for {@code password}. */
  @Generated
  public static final Property password = newProperty(0, BPassword.make(""), BFacets.make(
    BFacets.make(
      BFacets.make("fieldEditor", BString.make("cloudLink:CloudLinkConfirmPasswordFE")),
      BFacets.make("uxFieldEditor", BString.make("webEditors:ConfirmPasswordEditor"))),
    BFacets.make("security", BBoolean.TRUE)
  ));

  //endregion Properties

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudBackupEncryptionKeyConfig.class);

  //endregion Type

  //region IPropertyValidator Interface

  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context cx)
  {
    BComponent parent = getParentComponent();
    return parent != null && parent.isRunning() && !CloudLinkUtils.isParentInProxyComponentSpace(this)
      ? this
      : null;
  }

  @Override
  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx)
  {
    BComponent parent = getParentComponent();
    return parent != null && parent.isRunning() && !CloudLinkUtils.isParentInProxyComponentSpace(this)
      ? this
      : null;
  }

  @Override
  public void validateSet(Validatable validatable, Context context)
  {
    BCloudBackupEncryptionKeyType encKeyType = (BCloudBackupEncryptionKeyType) validatable.getProposedValue(encryptionKeyType);
    if (encKeyType.isPassword())
    {
      BPassword pass = (BPassword) validatable.getProposedValue(password);
      PasswordValidator validator = new CloudLinkPasswordValidator(password, BPasswordStrength.STRONG);
      validator.validateSet(this, password, pass, context);
    }
  }

  //endregion IPropertyValidator Interface

  @Override
  public String toString(Context cx)
  {
    return getEncryptionKeyType().toString(cx);
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

}
