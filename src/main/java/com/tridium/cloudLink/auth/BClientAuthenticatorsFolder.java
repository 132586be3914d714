package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.util.BIDevConfigurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * Container folder for client authenticators nested under the cloud connection service.
 *
 */
@NiagaraType
public final class BClientAuthenticatorsFolder extends BFolder
  implements BIRestrictedComponent
{
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() {return TYPE;}

  @Generated
  public static final Type TYPE = Sys.loadType(BClientAuthenticatorsFolder.class);

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////
  /**
   * Default constructor
   */
  public BClientAuthenticatorsFolder()
  {
    // do nothing
  }
  
  /**
   * Validate that the child component passed in is a valid type. We support client authenticators,
   * and layer in support for the IDevConfigurer here since we are putting that tool in this
   * folder.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractClientAuthenticator.TYPE) || child.getType().is(BIDevConfigurer.TYPE);
  }

  /**
   * Get the icon for this folder
   */
  @Override
  public javax.baja.sys.BIcon getIcon() {return BIcon.make(lex.getText("ClientAuthenticatorsFolder.icon"));}
  
  /**
   * @return a list of registered authenticator modules on the cloud connection service
   */
  public List<BAbstractClientAuthenticator> getAuthenticators()
  {
    BAbstractClientAuthenticator[] authenticators = (BAbstractClientAuthenticator[])getChildren(BAbstractClientAuthenticator.class);
    return new ArrayList<>(Arrays.asList(authenticators));
  }

  /**
   * Accessor routine to retrieve a specific authenticator object.
   * @param authenticatorId The authenticator ID string.
   * @return An authenticator object that matches the specified ID string or {@code null} if no such object can be located.
   */
  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId)
  {
    if (authenticatorId == null)
      return null;

    BAbstractClientAuthenticator[] authenticators = (BAbstractClientAuthenticator[])getChildren(BAbstractClientAuthenticator.class);
    for (BAbstractClientAuthenticator authenticator : authenticators)
    {
      if (authenticatorId.equals(authenticator.getAuthenticatorId()))
        return authenticator;      
    }

    return null;
  }  

  /**
   * @return the cloud connection service for this object.
   */
  public BCloudConnectionService getConnectionService()
  {
    return (BCloudConnectionService)getParent();
  }

  /**
   * Check the parent against the cloud connection service type for duplicates of this folder.
   * @param parent the prospective parent
   * @param context the context
   */
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context context)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, context);    
  }  
  
  private static final Lexicon lex = Lexicon.make("cloudLink");
}
