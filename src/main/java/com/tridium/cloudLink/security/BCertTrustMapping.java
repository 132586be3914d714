package com.tridium.cloudLink.security;

import com.tridium.platcrypto.core.BCertManagerService;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.keys.resolvers.X509VerificationKeyResolver;

/**
 * A Trust Mapping defined by a certificate from the user trust store.
 */

@NiagaraType
@NiagaraProperty(
  name = "certificateAlias",
  type = "String",
  defaultValue = "",
  facets =
    {
      @Facet(
        name = "BFacets.FIELD_EDITOR",
        value = "BString.make(\"workbench:CertificateAliasFE\")"
      ),
      @Facet(
        name = "BFacets.UX_FIELD_EDITOR",
        value = "BString.make(\"webEditors:CertificateAliasEditor\")"
      ),
      @Facet(
        name = "BFacets.SECURITY",
        value = "true"
      ),
    }
)
public class BCertTrustMapping
  extends BAbstractTrustMapping
{
  ////////////////////////////////////////////////////////////////
// Property "certificateAlias"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code certificateAlias} property.
   *
   * @see #getCertificateAlias
   * @see #setCertificateAlias
   */
  @Generated
  public static final Property certificateAlias = newProperty(0, "",
    BFacets.make(
      BFacets.make(
        BFacets.make(
          "fieldEditor",
          BString.make("workbench:CertificateAliasFE")
        ),
        BFacets.make(
          "uxFieldEditor",
          BString.make("webEditors:CertificateAliasEditor")
        )
      ),
      BFacets.make("security", true)
    )
  );

  /**
   * Get the {@code certificateAlias} property.
   *
   * @see #certificateAlias
   */
  @Generated
  public String getCertificateAlias()
  {
    return getString(certificateAlias);
  }

  /**
   * Set the {@code certificateAlias} property.
   *
   * @see #certificateAlias
   */
  @Generated
  public void setCertificateAlias(String v)
  {
    setString(certificateAlias, v, null);
  }

  //endregion Property "certificateAlias"

  //region Type

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BCertTrustMapping.class);

  //endregion Type

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudTrustManager;
  }

  //region Verification key resolver

  @Override
  public VerificationKeyResolver getKeyResolver()
  {
    try
    {
      BCertManagerService certManagerService = (BCertManagerService)Sys.getService(BCertManagerService.TYPE);
      X509Certificate cert = certManagerService.getUserTrustStore().getCertificate(getCertificateAlias());
      if(cert != null)
      {
        cert.checkValidity();
        X509VerificationKeyResolver x509verifier = new X509VerificationKeyResolver(new X509Certificate[]{ cert });
        x509verifier.setTryAllOnNoThumbHeader(true);
        return x509verifier;
      }
      log.warning("Trust store mapping certificate " + getCertificateAlias() + " not found.");
    }
    catch(Exception e)
    {
      log.log(Level.WARNING, "Trust store mapping certificate verification failed for " + getCertificateAlias(), log.isLoggable(Level.FINE) ? e : null);
    }
    return null;
  }

  //endregion Verification key resolver

  //region Logger instance

  protected static final Logger log = Logger.getLogger("cloudLink.security");

  //endregion Logger instance
}
