package com.tridium.cloudLink.security;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

@NiagaraType
@NiagaraProperty(
    name = "jwksEndpoint",
    type = "String",
    defaultValue = ""
)
public class BJwksTrustMapping
    extends BAbstractTrustMapping {
  @Override
  public VerificationKeyResolver getKeyResolver() {
    return new HttpsJwksVerificationKeyResolver(new HttpsJwks(getJwksEndpoint()));
  }

  @Override
  public boolean isParentLegal(BComponent componentCandidate) {
    return componentCandidate instanceof BCloudTrustManager;
  }

  /**
  * Slot for the {@code jwksEndpoint} property.
  * JSON Web Key Set URL hosting the JWKS
  * @see #getJwksEndpoint
  * @see #setJwksEndpoint
  */ 
  @Generated
  public static final Property jwksEndpoint = newProperty(0, "", null); 
    
  /**
  * Get the {@code jwksEndpoint} property.
  * JSON Web Key Set URL hosting the JWKS
  * @see #jwksEndpoint
  */ 
  @Generated
  public String getJwksEndpoint() { return getString(jwksEndpoint); } 
    
  /**
  * Set the {@code jwksEndpoint} property.
  * JSON Web Key Set URL hosting the JWKS
  * @see #jwksEndpoint
  */ 
  @Generated
  public void setJwksEndpoint(String v) { setString(jwksEndpoint, v, null); }

   //region Type

   @Override 
   @Generated
   public Type getType() { return TYPE; }
   @Generated
   public static final Type TYPE = Sys.loadType(BJwksTrustMapping.class); 

   //endregion Type 
}
