package com.tridium.cloudLink.security;

import com.tridium.cloudLink.util.LruLinkedHashMap;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * CloudLoginModule implements a javax.security.auth.spi.LoginModule so it can be plugged into
 * the JAAS framework.  This will verify a token authentication with a Cloud Platform.
 *
 */
public class CloudLoginModule
  implements LoginModule
{
  /**
   * Initialize this <code>LoginModule</code>.
   *
   * @param subject the subject to be authenticated
   * @param callbackHandler a <code>CallbackHandler</code> for communicating
   *                        with the end user.
   * @param sharedState shared <code>LoginModule</code> state
   * @param options options specified in the login
   *          <code>Configuration</code>; holds the authentication scheme
   */
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;

    this.scheme = (BCloudAuthenticationScheme)options.get("scheme");
  }

  /**
   * Authenticate the user, either by a JSON Web Token or by an AppId user mapping.
   *
   * {@inheritDoc}
   */
  @Override
  public boolean login()
    throws LoginException
  {
    // Without a handler the credentials cannot be obtained, so login fails at once rather than
    // going on with null values.
    if (callbackHandler == null)
    {
      throw new FailedLoginException("CallbackHandler cannot be null");
    }

    String appId;
    String auth;
    String expectedDeviceId;
    String messageId;
    // A single CloudCallback carries all four values; the handler fills it in, and the fields are
    // read back after handle returns.
    Callback[] callbacks = new Callback[1];

    // Setup callback
    callbacks[0] = new CloudCallback();

    try
    {
      // Pass callback to the handler and extract values
      callbackHandler.handle(callbacks);

      appId = ((CloudCallback)callbacks[0]).getAppId();
      auth = ((CloudCallback)callbacks[0]).getJwt();
      expectedDeviceId = ((CloudCallback)callbacks[0]).getDeviceId();
      messageId = ((CloudCallback)callbacks[0]).getMessageId();
    }
    catch (UnsupportedCallbackException e)
    {
      String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new FailedLoginException(msg);
    }
    catch (Exception e)
    {
      // Any other handler failure is rethrown as a FailedLoginException, so callers only ever see
      // a LoginException from this step.
      String msg = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new FailedLoginException(msg);
    }

    // Whether a token is present decides the path. With one, the user is built from the JWT
    // claims; without one, the appId is looked up in the user mappings.
    if (auth != null)
    {
      // Traditional JWT authentication.  Used by Cloud users.
      AuthenticationUtil.debug(Level.FINE, "Attempting cloudLink authentication with JWT " + messageId, null);

      // Verify whether device key resolver exists for the given AppId
      VerificationKeyResolver resolver = scheme.getTrustManager().getKeyResolver(appId);
      // A null resolver means no keys are known for this appId, so no signature could be checked.
      if(resolver == null)
      {
        AuthenticationUtil.debug(Level.WARNING, String.format("No key resolver found for appId: %s %s", appId, messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }

      // (1) Require expiration and not before times to be set
      // (2) Require a valid signature based on the key resolver
      JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setRequireExpirationTime()
        .setRequireNotBefore()
        .setAllowedClockSkewInSeconds(30)
        .setExpectedAudience(scheme.getTrustManager().getExpectedAudience(appId))
        .setExpectedIssuer(scheme.getTrustManager().getExpectedIssuer(appId))
        .setVerificationKeyResolver(resolver)
        // Allow "RS256" and "ES256" only
        .setJwsAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "RS256", "ES256"))
        .build();

      // processToClaims checks the signature, the exp and nbf times with 30 seconds of skew, the
      // audience, the issuer and the algorithm; any failure lands in the catch below.
      try
      {
        JwtClaims claims = jwtConsumer.processToClaims(auth);
        String deviceId = claims.getClaimValue("deviceid", String.class);
        // The device check runs only when both the token and the callback supply an id, so a
        // missing value on either side passes.
        if(deviceId != null && expectedDeviceId != null && !deviceId.equals(expectedDeviceId))
        {
          AuthenticationUtil.debug(Level.WARNING, String.format("Requested DeviceId %s does not match %s %s", deviceId, expectedDeviceId, messageId), null);
          throw new FailedLoginException("DeviceId does not match");
        }
        // The subject becomes part of the generated user name, so a token without it is rejected.
        String subject = claims.getSubject();
        if(subject == null)
        {
          AuthenticationUtil.debug(Level.WARNING, "JWT missing subject claim " + messageId, null);
          throw new FailedLoginException("JWT missing subject claim");
        }

        String mappedRoles = null;
        String stationRole = claims.getClaimValueAsString("stationrole");
        // For this appId the stationrole claim is ignored and the role is always "FoxC".
        if ("NCS-FoxC".equals(appId))
        {
          stationRole = "FoxC";
        }
        // A non-empty station role is used as-is and skips role mapping; cloudroles is only read
        // when it is absent or empty.
        if (stationRole != null && !stationRole.isEmpty())
        {
          mappedRoles = stationRole;
        }
        else
        {
          String roles = claims.getClaimValue("cloudroles", String.class);

          if (roles == null || roles.isEmpty())
          {
            // If cloudroles is missing at the top level, the same key is looked up inside
            // custom_attributes.
            @SuppressWarnings("unchecked")
            Map<String, String> customAttributes = claims.getClaimValue("custom_attributes", Map.class);
            roles = customAttributes != null ? customAttributes.get("cloudroles") : null;

            if(roles == null || roles.isEmpty())
            {
              AuthenticationUtil.debug(Level.WARNING, "JWT missing or empty roles claim " + messageId, null);
              throw new FailedLoginException(lexicon.getText("noRoleClaimsError"));
            }
          }

          // Check if role mappings exist... Must have at least one mapping defined.
          BCloudRoleMappings roleMappings = scheme.getRoleMappings();
          // With no mappings defined nothing could ever match, so this is reported as its own
          // error before mapping is tried.
          if(roleMappings.getChildren(BRoleMapping.class).length == 0)
          {
            AuthenticationUtil.debug(Level.WARNING, "No role mappings found " + messageId, null);
            throw new FailedLoginException(lexicon.getText("noRoleMappingsError"));
          }

          // Check if user roles match any role mappings... Must match at least one.
          mappedRoles = roleMappings.mapCloudRoles(roles);
          if(mappedRoles == null || mappedRoles.isEmpty())
          {
            AuthenticationUtil.debug(Level.WARNING, "JWT roles claim does not match any mapped roles " + messageId, null);
            throw new FailedLoginException(lexicon.getText("noRoleMatchError"));
          }
        }

        AuthenticationUtil.debug(Level.FINE, "JWT verification succeeded " + messageId, null);

        // Roles are part of the key, so the same subject with different roles gets a different
        // cached user. For example, subject "u1" with roles "admin" gives "cloudLink:u1:admin"
        // before escaping.
        String username = SlotPath.escape("cloudLink" +':'+subject+':'+mappedRoles); // Ensure username doesn't contain problematic characters
        String fullName = claims.getClaimValue("principal", String.class);

        // Check user map, create and cache user if missing
        BUser user;
        // users is static and shared by all module instances, and it holds at most 100 entries; an
        // evicted user is simply created again on the next login.
        BComponent parent = users.get(username);
        if(parent == null)
        {
          // Cache miss, create user
          AuthenticationUtil.debug(Level.FINE, String.format("Cached user not found, creating new user %s %s", username, messageId), null);
          user = new BUser();
          // Roles are set only when the user is created. A cache hit keeps them, and they still
          // match because the roles are part of the key.
          user.setRoles(mappedRoles); // Need to set roles property initially to find roles later
          // The user lives under a fresh parent component, and the parent is what gets cached;
          // parent.get(username) returns the user on a hit.
          parent = new BComponent();
          parent.add(username, user);
          users.put(username, parent);
        }
        else
        {
          // Cache hit, authenticate using cached user
          user = (BUser) parent.get(username);
          AuthenticationUtil.debug(Level.FINE, String.format("Authenticating as cached user %s %s", username, messageId), null);
        }
        // The full name is refreshed on every login; without a principal claim, the unescaped user
        // name is shown instead.
        user.setFullName(fullName != null ? fullName : SlotPath.unescape(username)); // Always update full name. If null, then use username

        // Set user permissions. Every time of course.
        user.setPermissions(user.getRoleBasedPermissions());

        // Set the current user
        this.user = user;

        // Mark user as successful
        succeeded = true;
        return true;
      }
      catch(InvalidJwtException | MalformedClaimException e)
      {
        // Every verification or claim-type failure ends with the same generic message; the detail
        // goes only to the debug log.
        AuthenticationUtil.debug(Level.WARNING, "JWT verification failed " + messageId, e);
        throw new FailedLoginException("Cloud user authentication failed: JWT verification failed");
      }
    }
    else
    {
      // Traditional behavior. Used by LAN users.
      AuthenticationUtil.debug(Level.FINE, "Attempting cloud authentication with AppId " + messageId, null);

      // Check if User Mappings are enabled.
      if (scheme.getUserMappings().getEnabled() == false)
      {
        // With user mappings disabled, every login without a token is rejected here.
        AuthenticationUtil.debug(Level.WARNING, "Cloud User mappings are disabled " + messageId, null);
        throw new javax.security.auth.login.FailedLoginException("Cloud user mappings disabled");
      }

      // Look-up user by app ID
      BUser user = scheme.getUserMappings().getUser(appId);
      if (user == null)
      {
        AuthenticationUtil.debug(Level.WARNING, String.format("No user mapping found for appId: %s %s", appId, messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }
      else
      {
        AuthenticationUtil.debug(Level.FINE, String.format("Found user mapping to user %s %s", user.getName(), messageId), null);
      }

      // Check authentication scheme - if the appId is mapped to a user not using this Cloud scheme, fail.
      if (user.getAuthenticationSchemeName().equals(scheme.getName()) == false)
      {
        AuthenticationUtil.debug(Level.WARNING, String.format("Wrong authentication for user %s. Expected %s but found %s %s", user.getName(), scheme.getName(), user.getAuthenticationSchemeName(), messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }

      // Check that user is not disabled or locked out - if so, fail
      BUserService service = BUserService.getService();
      if (!service.canLogin(user))
      {
        AuthenticationUtil.debug(Level.WARNING, String.format("User cannot login: %s. User is disabled, locked out, or expired %s", user.getName(), messageId), null);
        throw new FailedLoginException("Cloud user authentication failed");
      }

      // Set the current user
      this.user = user;

      // Mark user as successful
      succeeded = true;
      return true;
    }
  }

  /**
   * Commits the token authentication.  Adds the user to the subject.
   *
   * @exception LoginException if the commit fails
   * @return true if this method succeeded, or false if this
   *          <code>LoginModule</code> should be ignored.
   */
  @Override
  public boolean commit()
    throws LoginException
  {
    // Returning false when login did not succeed tells the JAAS framework to ignore this module;
    // nothing is added to the subject.
    if (!succeeded)
    {
      return false;
    }

    // Running privileged means only this module's protection domain needs permission to modify the
    // subject's principals.
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run()
      {
        subject.getPrincipals().add(user);

        commitSucceeded = true;
        return true;
      }
    });
  }

  /**
   * Abort the authentication process.
   *
   * @exception LoginException if the abort fails
   * @return true if this method succeeded, or false if this
   *          <code>LoginModule</code> should be ignored.
   */
  @Override
  public boolean abort()
    throws LoginException
  {
    boolean retValue;
    // The three cases follow the JAAS contract: login failed, login succeeded but commit did not,
    // or both succeeded.
    if (!succeeded)
    {
      retValue = false;
    }
    else if (!commitSucceeded)
    {
      // Login succeeded but commit failed
      succeeded = false;
      // Nothing was added to the subject yet, so clearing the flag is enough.
      retValue = true;
    }
    else
    {
      // Login and commit succeeded
      logout();
      retValue = true;
    }
    return retValue;
  }

  /**
   * Logout the user.
   *
   * <p> This method removes the user from the subject.
   *
   * @exception LoginException if the logout fails.
   * @return true in all cases since this <code>LoginModule</code>
   *          should not be ignored.
   */
  @Override
  public boolean logout()
    throws LoginException
  {
    // This always returns true and clears the state, even when no user was ever set.
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run()
      {
        // Remove the user.
        if (user != null)
        {
          subject.getPrincipals().remove(user);
        }

        // Clear this module's state and mark logout succeeded.
        succeeded = false;
        commitSucceeded = false;
        user = null;
        return true;
      }
    });
  }

  /*
  /*-----------------------------------------------------------------
  / State
  /-----------------------------------------------------------------*/

  // Make linked users easily findable in case they change.
  // Keyed by the escaped user name. Limit map size to 100
  private static final LruLinkedHashMap<String,BComponent> users = new LruLinkedHashMap<>(100);


  private BCloudAuthenticationScheme scheme;
  private Subject subject;
  private CallbackHandler callbackHandler;
  /**
   * succeeded is set only at the end of login and commitSucceeded only in commit; logout clears
   * both.
   */
  private boolean succeeded;
  private boolean commitSucceeded;
  private BUser user;

  private final Lexicon lexicon = Lexicon.make("cloudLink");
}
