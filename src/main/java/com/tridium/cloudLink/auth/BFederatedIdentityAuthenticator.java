/*
 * Registers the station with a federated-identity device API over the messaging channel's HTTP
 * transport, then obtains and renews client certificates and hands out their keystore alias and
 * password, or a broker token, to transports. The registration flow is a chain of async callbacks
 * and tasks on one scheduled executor: doStartRegistration posts a bootstrap request,
 * checkRegistered polls for a device UUID that becomes the system id, makeBootstrapCSR stores a
 * bootstrap key entry, makeRollingCsr stores the rolling entry used for connections, and
 * deviceProvisioning then polls for configuration. Recurring tasks check OCSP revocation daily and
 * certificate expiry weekly, renewing certificates and raising or clearing one alarm.
 * syncKeyStoreObj guards keystore writes and reads of currentCertPassword, the password that
 * protects the stored key entries. serviceStarted has to run first, since it creates the executor,
 * the alarm support and the channel reference that later calls use.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.provisioning.BCloudLinkProvisioning;
import com.tridium.cloudLink.transport.AmqpLinkResolverFactory;
import com.tridium.cloudLink.transport.AmqpWebSocket;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BAmqpAuthenticationType;
import com.tridium.cloudLink.transport.BAmqpConfiguration;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IAmqpLinkResolver;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.NcsAmqpLinkResolverFactory;
import com.tridium.cloudLink.util.AmqpConfigurationWrapper;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.BIDevConfigurer;
import com.tridium.cloudLink.util.CertificateAliasAndPasswordWrapper;
import com.tridium.cloudLink.util.CloudLinkPasswordValidator;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.MultiPropertyValidator;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.cloudLink.util.SuperuserValidator;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * Slot roles as the code uses them: registrationState and authenticationState are readouts;
 * userCode, userRegistrationUrl and codeExpiration are filled from the bootstrap response so a
 * user can finish registration; deviceCode is sent back when polling for the UUID and in the first
 * bootstrap CSR; registrationHost is the server every request goes to; hostId is made once, at
 * first registration; amqpConfiguration is generated once a system id exists; provisioning keeps
 * the configuration identifier between polls.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "registrationState",
    type = "BFedIdRegistrationState",
    defaultValue = "BFedIdRegistrationState.DEFAULT",
    flags = 257
  ),
  @NiagaraProperty(
    name = "authenticationState",
    type = "BFedIdAuthenticationState",
    defaultValue = "BFedIdAuthenticationState.DEFAULT",
    flags = 259
  ),
  @NiagaraProperty
  (
    name = "authenticatorId",
    type = "BString",
    override = true,
    flags = 1,
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_FEDERATED)"
  ),
  @NiagaraProperty(
    name = "userCode",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "deviceCode",
    type = "String",
    defaultValue = "",
    flags = 7
  ),
  @NiagaraProperty(
    name = "userRegistrationUrl",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = 3
  ),
  @NiagaraProperty(
    name = "codeExpiration",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 3
  ),
  @NiagaraProperty(
    name = "registrationHost",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "deviceUuidDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(10000)",
    flags = 5
  ),
  @NiagaraProperty(
    name = "hostId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "provisioning",
    type = "BCloudLinkProvisioning",
    defaultValue = "BCloudLinkProvisioning.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty
  (
    name = "statusMessage",
    type = "String",
    defaultValue = "",
    flags = 259
  ),
  @NiagaraProperty(
    name = "certificatePassword",
    type = "BPassword",
    defaultValue = "BPassword.make(\"\")",
    facets =
      {
        @Facet(
          name = "BFacets.FIELD_EDITOR",
          value = "BString.make(\"cloudLink:CloudLinkConfirmPasswordFE\")"
        ),
        @Facet(
          name = "BFacets.UX_FIELD_EDITOR",
          value = "BString.make(\"webEditors:ConfirmPasswordEditor\")"
        ),
        @Facet(
          name = "BFacets.SECURITY",
          value = "BBoolean.TRUE"
        )
      },
    flags = 64
  ),
  @NiagaraProperty(
    name = "amqpConfiguration",
    type = "BAmqpConfiguration",
    defaultValue = "new BAmqpConfiguration()",
    flags = 5
  )
})
@NiagaraActions(
  {
    // startRegistration is dispatched to doStartRegistration and ackAlarm to doAckAlarm, which
    // returns whether the acknowledgement succeeded. The certificateUpdate topic carries the
    // keystore alias of each newly saved key entry to the consumers linked in serviceStarted.
    @NiagaraAction(
      name = "startRegistration",
      flags = 257
    ),
    @NiagaraAction(
      name = "ackAlarm",
      parameterType = "BAlarmRecord",
      defaultValue = "new BAlarmRecord()",
      returnType = "BBoolean",
      flags = 4
    )
  })
@NiagaraTopic(
  name = "certificateUpdate",
  eventType = "BString",
  flags = 4
)
/**
 * This service is responsible for connecting to the Cloud Link broker
 * using the Federated Identity Device API for registration and authentication
 */
public class BFederatedIdentityAuthenticator
  extends BAbstractClientAuthenticator
  implements BIAlarmSource
{

//region Log, Lex, Display Name Map

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  // Define the Lexicon file
  private static final Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);

  /** The name of the displayNames property */
  private static final String DISPLAY_NAMES_PROP = "displayNames";

//endregion Log, Lex, Display Name Map

//region Constants

  /** Type spec of the dev configurer used to make the host id. */
  private static final String AUTH_DEV_CONFIGURER = "cloudLinkInternal:AuthDevConfigurer";

  /** Id for the makeHostId method of the authenticator using type cloudLinkInternal:AuthDevConfigurer. */
  private static final String MAKE_HOST_ID = "makeHostId";

  /** Name of the property that refers to the authenticator this one was migrated from */
  public static final String P_MIGRATED_FROM = "migratedFrom";
//endregion Constants

//region Fields
  /** Broker token responses cached by connection id */
  private volatile Map<String, FederatedIdentityBrokerTokenResponse> cachedConnectionInfoMap = new ConcurrentHashMap<>();

  // Looked up by name in registerTransport at service start. Every request method in this class
  // sends its HTTP message through it with sendAsync.
  private BMessagingChannel messagingChannel;

  // A single background thread, created in serviceStarted and shut down in serviceStopped.
  // Retries, periodic checks, migration and password changes all run on it, so these tasks never
  // overlap one another. Response callbacks can still run on whichever thread completes the
  // request future.
  private ScheduledExecutorService executor;

  /** Flag to indicate if initial provisioning has been completed */
  private boolean startProvisioning = true;

  /** Flag to indicate if currently in process of registering */
  private volatile boolean registering;

  // Serializes the step in checkRegistered's response callback that sets the system id and
  // registers the AMQP resolver, so that two overlapping polls cannot both do it.
  private final Object syncObj = new Object();

  // Held around key-entry saves, password re-encryption and every read of currentCertPassword that
  // builds an alias-and-password pair. This keeps a consumer from ever seeing a password that the
  // keystore entries are not yet, or no longer, protected by.
  private final Object syncKeyStoreObj = new Object();

  // Created in serviceStarted from alarmSourceInfo. It raises and clears the single
  // certificate-renewal alarm and processes acknowledgements of it.
  private AlarmSupport alarmSupport;

  /** Used to track the current certificate password with changes to {@link #certificatePassword} property */
  private BPassword currentCertPassword;

//endregion Fields

//region Constructor
  public BFederatedIdentityAuthenticator()
  {
  }
//endregion Constructor

//region Properties

  public static final Property registrationState = newProperty( 257, BFedIdRegistrationState.DEFAULT, null );

  // Default value comes from BFedIdRegistrationState.DEFAULT; checkRegistered sets it to
  // registered, and bootstrap CSR failures set it back to unregistered.
  public BFedIdRegistrationState getRegistrationState()
  {
    return (BFedIdRegistrationState) get( registrationState );
  }

  public void setRegistrationState( BFedIdRegistrationState v )
  {
    set( registrationState, v, null );
  }

  // Moves through authenticationPending, authenticated and authenticationFailed as the CSR steps
  // succeed or fail.
  public static final Property authenticationState = newProperty( 259, BFedIdAuthenticationState.DEFAULT, null );

  public BFedIdAuthenticationState getAuthenticationState()
  {
    return (BFedIdAuthenticationState) get( authenticationState );
  }

  public void setAuthenticationState( BFedIdAuthenticationState v )
  {
    set( authenticationState, v, null );
  }

  // Overrides the inherited slot so its default is this authenticator's platform id.
  public static final Property authenticatorId = newProperty( 1, BString.make( "FederatedIdentity" ), null );

  public static final Property userCode = newProperty( 3, "", null );

  public String getUserCode()
  {
    return getString( userCode );
  }

  public void setUserCode( String v )
  {
    setString( userCode, v, null );
  }

  // Set from the bootstrap response; it is sent back by checkRegistered and by the first bootstrap
  // CSR, but bootstrap renewals and rolling CSRs authenticate with a certificate instead.
  public static final Property deviceCode = newProperty( 7, "", null );

  public String getDeviceCode()
  {
    return getString( deviceCode );
  }

  public void setDeviceCode( String v )
  {
    setString( deviceCode, v, null );
  }

  public static final Property userRegistrationUrl = newProperty( 3, BOrd.NULL, null );

  public BOrd getUserRegistrationUrl()
  {
    return (BOrd) get( userRegistrationUrl );
  }

  public void setUserRegistrationUrl( BOrd v )
  {
    set( userRegistrationUrl, v, null );
  }

  // Deadline for the user to approve registration. Once it passes, the UUID polling stops, and
  // bootstrap CSR failures no longer retry.
  public static final Property codeExpiration = newProperty( 3, BAbsTime.DEFAULT, null );

  public BAbsTime getCodeExpiration()
  {
    return (BAbsTime) get( codeExpiration );
  }

  public void setCodeExpiration( BAbsTime v )
  {
    set( codeExpiration, v, null );
  }

  // Host for every request this class sends, and the broker host in the generated AMQP
  // configuration. Edits are only accepted from a superuser while running.
  public static final Property registrationHost = newProperty( 5, BString.DEFAULT, null );

  public String getRegistrationHost()
  {
    return getString( registrationHost );
  }

  public void setRegistrationHost( String v )
  {
    setString( registrationHost, v, null );
  }

  // The 10000 ms default is the wait before the first UUID poll after a bootstrap response, and
  // also the delay before each rolling CSR retry, so both happen ten seconds later.
  public static final Property deviceUuidDelay = newProperty( 5, BRelTime.make( 10000L ), null );

  public BRelTime getDeviceUuidDelay()
  {
    return (BRelTime) get( deviceUuidDelay );
  }

  public void setDeviceUuidDelay( BRelTime v )
  {
    set( deviceUuidDelay, v, null );
  }

  // Empty until the first registration, when doStartRegistration fills it in and persists it, so
  // later registrations reuse the same value.
  public static final Property hostId = newProperty( 1, BString.DEFAULT, null );

  public String getHostId()
  {
    return getString( hostId );
  }

  public void setHostId( String v )
  {
    setString( hostId, v, null );
  }

  // Holds the configuration identifier that is sent with each provisioning poll; it is replaced by
  // the ETag of every configuration that gets applied.
  public static final Property provisioning = newProperty( 5, BCloudLinkProvisioning.DEFAULT, null );

  public BCloudLinkProvisioning getProvisioning()
  {
    return (BCloudLinkProvisioning) get( provisioning );
  }

  public void setProvisioning( BCloudLinkProvisioning v )
  {
    set( provisioning, v, null );
  }

  // The default comes from initAlarmSourceInfo, so a new instance already has the source name and
  // the offnormal and normal texts that the renewal alarm uses.
  public static final Property alarmSourceInfo = newProperty( 0, initAlarmSourceInfo(), null );

  public BAlarmSourceInfo getAlarmSourceInfo()
  {
    return (BAlarmSourceInfo) get( alarmSourceInfo );
  }

  public void setAlarmSourceInfo( BAlarmSourceInfo v )
  {
    set( alarmSourceInfo, v, null );
  }

  public static final Property statusMessage = newProperty( 259, "", null );

  public String getStatusMessage()
  {
    return getString( statusMessage );
  }

  public void setStatusMessage( String v )
  {
    setString( statusMessage, v, null );
  }

  // Default is an empty password. While running, edits must pass a strong-password check; after
  // that, changed() hands them to changeCertificatePassword, which re-encrypts the stored key
  // entries or puts the slot back.
  public static final Property certificatePassword = newProperty( 64, BPassword.make( "" ),
    BFacets.make( BFacets.make( BFacets.make( "fieldEditor", BString.make( "cloudLink:CloudLinkConfirmPasswordFE" ) ),
      BFacets.make( "uxFieldEditor", BString.make( "webEditors:ConfirmPasswordEditor" ) ) ),
      BFacets.make( "security", BBoolean.TRUE ) ) );

  public BPassword getCertificatePassword()
  {
    return (BPassword) get( certificatePassword );
  }

  public void setCertificatePassword( BPassword v )
  {
    set( certificatePassword, v, null );
  }

  // Starts with an empty provider type. registerAmqpLinkResolver replaces it with a generated
  // configuration once the system id is known.
  public static final Property amqpConfiguration = newProperty( 5, new BAmqpConfiguration(), null );

  public BAmqpConfiguration getAmqpConfiguration()
  {
    return (BAmqpConfiguration) get( amqpConfiguration );
  }

  public void setAmqpConfiguration( BAmqpConfiguration v )
  {
    set( amqpConfiguration, v, null );
  }

//endregion Properties

//region Actions

  public static final Action startRegistration = newAction( 257, null );

  // Invokes the startRegistration action; the framework routes it to doStartRegistration.
  @SuppressWarnings("checkstyle:javadoc")
  public void startRegistration()
  {
    invoke( startRegistration, null, null );
  }

  public static final Action ackAlarm = newAction( 4, new BAlarmRecord(), null );

  /**
   * Acknowledges an alarm.
   */
  public BBoolean ackAlarm( BAlarmRecord ackArg1 )
  {
    return (BBoolean) invoke( ackAlarm, ackArg1, null );
  }
//endregion Actions

//region Topics

  public static final Topic certificateUpdate = newTopic( 4, null );

  /**
   * Fire a certificateUpdate event
   */
  public void fireCertificateUpdate( BString event )
  {
    // Linked consumers get the alias string of the key entry that was just saved.
    fire( certificateUpdate, event, null );
  }

//endregion Topics

//region Type

  @Override
  public Type getType() { return TYPE; }

  // Type registration for this component class.
  @SuppressWarnings("unused")
  public static final Type TYPE = Sys.loadType( BFederatedIdentityAuthenticator.class );

//endregion Type

//region Component Methods

  @Override
  public void serviceStarted()
    throws Exception
  {
    // With no connection service, or a fatally faulted one, the method returns before anything is
    // set up: no executor, alarm support, channel or links.
    if( getConnectionService().map( BAbstractService::isFatalFault ).orElse( true ) )
    {
      return;
    }

    super.serviceStarted();

    // Adds or refreshes display names for userCode and userRegistrationUrl before the service does
    // anything else.
    ensureDisplayNameMap();

    // Snapshot of the password that protects the stored key entries. changed() compares edits
    // against it, and it moves only once the keystore has been updated.
    currentCertPassword = getCertificatePassword();

    // Built from the alarmSourceInfo slot as it stands at start time.
    alarmSupport = new AlarmSupport( this, getAlarmSourceInfo() );

    // One named background thread; every later schedule or execute call in this class depends on
    // it existing.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor( "federatedIdentityAuth", 2, TimeUnit.MINUTES );

    getConnectionService().ifPresent( ccs ->
    {
      // The certificate checks wait until the connection service reports ready: OCSP runs 30
      // seconds later and the expiration check one minute later, and each then reschedules itself.
      ccs.registerForConnectionServiceReady( () ->
      {
        executor.schedule( this::checkOcsp, 30, TimeUnit.SECONDS );
        executor.schedule( this::checkCertExpiration, 1, TimeUnit.MINUTES );

        // establish a linkage between this object upon starting up and any cert consumers for auto renew/update
        for( BICachingCertificateConsumer consumer : CompUtil.getDescendants( ccs, BICachingCertificateConsumer.class ) )
        {
          // Only consumers that are components can take a link. Each gets a link from the
          // certificateUpdate topic to its own update action, so any newly saved alias reaches it.
          if( consumer instanceof BComponent )
          {
            ((BComponent) consumer).linkTo( this, certificateUpdate, consumer.getCertificateUpdateAction() );
          }
        }
      } );
    } );

    // Resolves the messaging channel that every later request is sent through.
    registerTransport();
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
    // The executor is null if serviceStarted returned early because the connection service was
    // missing or faulted.
    if( executor != null )
    {
      executor.shutdownNow();
    }
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();

    // Registers a resolver right away when a configuration or system id already exists, for
    // example after a restart. On a fresh station it returns without acting, and checkRegistered
    // calls it again once the UUID arrives.
    registerAmqpLinkResolver();

    // A migratedFrom slot means this instance replaced another authenticator. finishMigration is
    // run on the executor after 100 ms instead of inside this start callback.
    if( getProperty( P_MIGRATED_FROM ) != null )
    {
      executor.schedule( this::finishMigration, 100, TimeUnit.MILLISECONDS );
    }
  }

  @Override
  public void changed( Property property, Context context )
  {
    super.changed( property, context );

    // Edits made while stopped are not applied to the keystore; serviceStarted reads the slot into
    // currentCertPassword on the next start.
    if( !isRunning() )
    {
      return;
    }

    // Only certificatePassword edits need extra handling here; every other slot change stops after
    // the superclass call.
    if( property.equals( certificatePassword ) )
    {
      // currentCertPassword is only set once the service has started
      if( currentCertPassword == null )
      {
        return;
      }

      // the certificate password is changed on the executor thread
      executor.execute( this::changeCertificatePassword );
    }
  }

  /**
   * Handles the {@link #certificatePassword} change event.
   * <br>
   * The certificate password is read from the {@link #certificatePassword} property.
   * If the new password is valid for the current certificate password, then the password is not changed.
   * If the new password is invalid for the current certificate password, then the password is changed.
   */
  private void changeCertificatePassword()
  {
    // hold the keystore lock until the password change is complete
    synchronized( syncKeyStoreObj )
    {
      // Read while holding the lock, so the value that is compared and the value that is applied
      // are the same.
      BPassword newCertPassword = getCertificatePassword();

      if( currentCertPassword.validate( newCertPassword ) )
      {
        // the certificate password was set again without changing
        log.finest( "The new certificate password matched the current certificate password. The certificate's password was not changed." );
        return;
      }

      log.info( "Changing the certificate password..." );

      // With no system id there are no key entries to re-encrypt, so only the tracked password
      // changes.
      String systemId = getSystemId();
      if( systemId.isEmpty() )
      {
        currentCertPassword = newCertPassword;

        log.info( "Completed certificate password change." );
        return;
      }

      try
      {
        // Using the user keystore to change the device certificate password.
        IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();

        // the bootstrap device certificate
        String bootstrapAlias = getBootstrapKeyStorePrefix() + getSystemId();
        // the rolling device certificate that is used to establish an AMQP connection to the broker
        String rollingAlias = getRollingKeyStorePrefix() + getSystemId();

        // Either entry may be missing, for example when the bootstrap entry is saved but no
        // rolling certificate has been issued yet; missing entries are skipped.
        boolean hasBootstrapCert = userKeyStore.containsAlias( bootstrapAlias );
        boolean hasRollingCert = userKeyStore.containsAlias( rollingAlias );

        // These flags record which entries were re-encrypted, so that a later failure can put
        // exactly those back under the old password.
        boolean bootstrapCertChanged = false;
        boolean rollingCertChanged = false;

        if( hasBootstrapCert )
        {
          try
          {
            // change the password associated with the bootstrap device certificate
            changeKeyEntryPassword( userKeyStore, bootstrapAlias, currentCertPassword, newCertPassword );
            bootstrapCertChanged = true;
          }
          catch( Exception bootstrapChangeExcept )
          {
            // Nothing has been changed at this point, so the exception is rethrown without any
            // revert.
            throw new Exception( "Bootstrap certificate password change failed.", bootstrapChangeExcept );
          }
        }

        if( hasRollingCert )
        {
          try
          {
            // change the password associated with the rolling device certificate
            changeKeyEntryPassword( userKeyStore, rollingAlias, currentCertPassword, newCertPassword );
            rollingCertChanged = true;
          }
          catch( Exception rollingChangeExcept )
          {
            // Revert the bootstrap certificate password change, if necessary
            if( bootstrapCertChanged )
            {
              log.fine( "Reverting bootstrap certificate password change." );
              // Puts the bootstrap entry back under the old password, so both entries stay
              // protected by currentCertPassword before the outer catch resets the slot.
              changeKeyEntryPassword( userKeyStore, bootstrapAlias, newCertPassword, currentCertPassword );
            }

            throw new Exception( "Rolling certificate password change failed.", rollingChangeExcept );
          }
        }

        try
        {
          // Save the user keystore only once, after both changeKeyEntryPassword operations succeeded or did not need to take place.
          if( bootstrapCertChanged || rollingCertChanged )
          {
            log.fine( "Saving the user keystore." );
            userKeyStore.save();
          }
          // The tracked password moves only after the save succeeds. If neither entry existed, the
          // new password is adopted without touching the keystore.
          currentCertPassword = newCertPassword;

          log.info( "Completed certificate password change." );
        }
        catch( Exception saveExcept )
        {
          // Revert the certificate password change for any certificate, if necessary
          if( bootstrapCertChanged )
          {
            log.fine( "Reverting bootstrap certificate password change." );
            changeKeyEntryPassword( userKeyStore, bootstrapAlias, newCertPassword, currentCertPassword );
          }
          if( rollingCertChanged )
          {
            log.fine( "Reverting rolling certificate password change." );
            changeKeyEntryPassword( userKeyStore, rollingAlias, newCertPassword, currentCertPassword );
          }

          // Reaches the outer catch with every in-memory entry reverted; the keystore itself is
          // not saved again.
          throw new Exception( "Keystore save failed.", saveExcept );
        }
      }
      catch( Exception except )
      {
        // Revert the certificatePassword property to the current certificate password.
        // The resulting change event is ignored because the new and current passwords then match.
        log.fine( "Reverting the certificatePassword property change." );
        // Runs on every failure path, so the slot and the keystore entries end up agreeing on the
        // old password.
        setCertificatePassword( currentCertPassword );

        // The stack trace is attached only when FINE logging is enabled; the log calls throughout
        // this class follow the same pattern.
        log.log( Level.WARNING, "The certificate password was not changed.", log.isLoggable( Level.FINE ) ? except : null );
      }
    }
  }

  /**
   * Kick off a series of one-time events trigged after a fresh cloud-connector migration for FederatedIdentityAuthenticator
   */
  private void finishMigration()
  {
    // Returns without acting unless migratedFrom exists and holds an ord, so a scheduled run after
    // the slot was removed does nothing.
    Property p_migrated = getProperty( P_MIGRATED_FROM );
    if( p_migrated == null || !p_migrated.getType().is( BOrd.TYPE ) )
    {
      return;
    }

    log.info( "Finishing migration of Federated Identity Authenticator..." );

    try
    {
      // Get a reference to old authenticator using migratedFrom property then make the swap
      BOrd migratedFrom = (BOrd) get( p_migrated ).as( BOrd.class );

      // Resolves the ord to the old authenticator. Any failure while resolving, removing or
      // renaming goes to the catch, where it is logged and the migration is left unfinished.
      BComponent component = migratedFrom.get().asComponent();
      // Get name of the old authenticator
      String name = component.getName();
      // Remove old authenticator
      component.getParent().asComponent().remove( component );

      // Remove migratedFrom property
      remove( p_migrated );

      // Set the name of new authenticator to match name of old
      getParent().asComponent().rename( getPropertyInParent(), name );

      // Runs only after the old component has been removed and this one has taken its name, so
      // each transport config and transport re-initializes its authenticator reference against the
      // current tree.
      getConnectionService().ifPresent( ccs ->
      {
        // Make sure any transport configs and transports referring to the old authenticator are reset to use this authenticator
        log.finest( "Reinitializing authenticator references" );
        Arrays.stream( CompUtil.getDescendants( ccs, BTransportConfig.class ) ).forEach( BTransportConfig::initializeAuthenticator );
        Arrays.stream( CompUtil.getDescendants( ccs, BAbstractConnectedTransport.class ) ).forEach( BAbstractConnectedTransport::initializeAuthenticator );
        // Make sure the old links from caching certificate consumers are removed
        log.finest( "Removing links to caching certificate consumers" );
        BICachingCertificateConsumer[] certConsumers = CompUtil.getDescendants( ccs, BICachingCertificateConsumer.class );
        for( BICachingCertificateConsumer consumer : certConsumers )
        {
          BLink[] links = consumer.as( BComponent.class ).getLinks();
          for( BLink link : links )
          {
            // A link whose source component is no longer mounted came from the removed
            // authenticator. Links from this instance were made in serviceStarted and are kept.
            if( !link.getSourceComponent().isMounted() )
            {
              consumer.as( BComponent.class ).remove( link );
            }
          }
        }
      } );

      log.info( "Migration successfully completed" );
    }
    catch( Exception except )
    {
      log.log( Level.WARNING, "Could not complete migration to cloudLink:FederatedIdentityAuthenticator: " + except, log.isLoggable( Level.FINE ) ? except : null );
    }
  }

//endregion Component Methods

//region IClientAuthenticator implementation

  @Override
  public final void addMessageHandlerProperties( BAbstractTransport transport, String audience, Map<String, Object> encoderProps )
  {
    // Enforce that authenticator must be operational in order to pass certificate to transport
    if( !isOperational() )
    {
      log.info( "Cannot supply certificate to message handler because authenticator is disabled" );
      return;
    }

    // Without a security manager nothing is added to encoderProps, so the transport gets no
    // certificate entry.
    SecurityManager sm = System.getSecurityManager();
    if( sm == null )
    {
      log.finest( "addMessageHandlerProperties called with no security manager" );
    }
    else
    {
      // Throws a SecurityException if the calling code lacks the connection-information
      // permission, before any secret is read.
      sm.checkPermission( new NiagaraBasicPermission( "CLOUD_GET_CONNECTION_INFORMATION" ) );

      synchronized( syncKeyStoreObj )
      {
        // provides the BCertificateAliasAndPassword from the client authenticator to the message handler when the BTransport needs to know a certificate
        AccessController.doPrivileged( (PrivilegedAction<Void>) () ->
        {
          // Builds a new BPassword from the tracked password's value inside doPrivileged, so the
          // read runs with this class's permissions. The alias is null when no unexpired
          // certificate exists.
          BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(
            getCertAlias(),
            BPassword.make( currentCertPassword.getValue() ) );

          // allow access to the key pair entry of the device certificate through the produced BCertificateAliasAndPassword
          encoderProps.put( "certAliasAndPassword", certAliasAndPass );

          return null;
        } );
      }
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    // Contributes no platform properties; each call returns a new, empty, mutable map.
    return new HashMap<>();
  }

  @Override
  public boolean canAuthenticate()
  {
    // True only when a rolling or bootstrap certificate is stored and still within its validity
    // period.
    return isOperational() && getCertAlias() != null;
  }

  // Taken from the registrationState slot, not from whether a certificate exists.
  @Override
  public boolean isRegistered() { return getRegistrationState().isRegistered(); }

//endregion IClientAuthenticator implementation

//region BICloudConnector interface

  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }

  @Override
  public final Map<String, IValueWrapper<?>> getConnectionInfo( final String id )
  {
    // Enforce that authenticator must be operational in order to get connection info
    if( !isOperational() )
    {
      log.finest( "getConnectionInfo called while authenticator is not operational" );
      // Returns an immutable empty map, so callers get no connection details while the component
      // is disabled or faulted.
      return Collections.emptyMap();
    }

    // This is the bulk of the work, where we use properties held from registration to give to a connector callee
    SecurityManager sm = System.getSecurityManager();
    // Unlike addMessageHandlerProperties, a missing security manager makes this method return
    // nothing at all.
    if( sm == null )
    {
      log.finest( "getConnectionInfo called with no security manager" );
      return Collections.emptyMap();
    }

    sm.checkPermission( new NiagaraBasicPermission( "CLOUD_GET_CONNECTION_INFORMATION" ) );

    HashMap<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    // A null id goes to the default certificate branch; only the exact id "amqp" takes the token
    // branch.
    switch( id == null ? "" : id )
    {
      case "amqp":
      {
        // Tokens are cached per id and reused until their expiration is no longer after now. For
        // example, a token that expires at 10:00 is reused at 09:59 and fetched again at 10:00.
        FederatedIdentityBrokerTokenResponse tokenResponse = cachedConnectionInfoMap.get( id );
        if( tokenResponse == null ||
          !tokenResponse.getExpiration().isAfter( BAbsTime.now() ) )
        {
          try
          {
            // Blocks the caller for up to 30 seconds while waiting for the broker token response;
            // a timeout returns an empty map.
            tokenResponse = getBrokerToken().get( 30, TimeUnit.SECONDS );
            // An unsuccessful response is not cached, so the next call requests a new token.
            if( !tokenResponse.isSuccessful() )
            {
              log.info( "broker token request did not succeed" );
              return Collections.emptyMap();
            }
            cachedConnectionInfoMap.put( id, tokenResponse );
          }
          catch( InterruptedException | ExecutionException | TimeoutException ex )
          {
            log.log( Level.INFO, "error updating broker token", log.isLoggable( Level.FINE ) ? ex : null );
            return Collections.emptyMap();
          }
        }

        // The token branch gives the system id, host, AMQP configuration and token, with no
        // certificate entry.
        connectionMap.put( "id", new StringWrapper( getSystemId() ) );
        connectionMap.put( "hostName", new StringWrapper( getRegistrationHost() ) );
        connectionMap.put( "amqpConfiguration", new AmqpConfigurationWrapper( getAmqpConfiguration() ) );
        connectionMap.put( "token", new PasswordWrapper( tokenResponse.getToken() ) );
        break;
      }
      default:
      {
        // The default branch gives the host and a certificate alias-and-password pair for
        // transports that authenticate with the device certificate.
        connectionMap.put( "hostName", new StringWrapper( getRegistrationHost() ) );

        BCertificateAliasAndPassword certAliasAndPass;
        // retrieve the certificate alias and password under the keystore lock
        synchronized( syncKeyStoreObj )
        {
          // allow access to the key pair entry of the device certificate through the produced BCertificateAliasAndPassword
          certAliasAndPass = AccessController.doPrivileged( (PrivilegedAction<BCertificateAliasAndPassword>) () ->
          {
            return new BCertificateAliasAndPassword(
              getCertAlias(),
              BPassword.make( currentCertPassword.getValue() ) );
          } );
        }

        connectionMap.put( "certAliasAndPassword", new CertificateAliasAndPasswordWrapper( certAliasAndPass ) );
        break;
      }
    }

    return connectionMap;
  }

//endregion BICloudConnector interface

//region Callbacks

  public IPropertyValidator getPropertyValidator( Property property, Context cx )
  {
    // Check if component not running or is a proxy
    if( !isRunning() || CloudLinkUtils.isParentInProxyComponentSpace( this ) )
    {
      // No need to validate
      return null;
    }

    // Validators apply only while running and not inside a proxy component space: registrationHost
    // edits need a superuser, certificatePassword edits need a strong password, and other slots
    // get none.
    if( property.equals( registrationHost ) )
    {
      return new SuperuserValidator( property );
    }
    else if( property.equals( certificatePassword ) )
    {
      return new CloudLinkPasswordValidator( property, BPasswordStrength.STRONG );
    }
    return null;
  }

  public IPropertyValidator getPropertyValidator( Property[] properties, Context cx )
  {
    if( !isRunning() || CloudLinkUtils.isParentInProxyComponentSpace( this ) )
    {
      return null;
    }
    // Collects one validator for each relevant slot in a batch edit. It returns null when none
    // apply, so a batch that touches neither slot is not validated.
    MultiPropertyValidator multiPropertyValidator = new MultiPropertyValidator();
    for( Property property: properties )
    {
      if( property.equals( registrationHost ) )
      {
        multiPropertyValidator.addValidator( new SuperuserValidator( property ) );
      }
      else if( property.equals( certificatePassword ) )
      {
        multiPropertyValidator.addValidator( new CloudLinkPasswordValidator( property, BPasswordStrength.STRONG ) );
      }
    }
    // Return non-null value if anything interesting was found
    return multiPropertyValidator.getSize() > 0 ? multiPropertyValidator : null;
  }

//endregion Callbacks

//region Action Callbacks
  public BBoolean doAckAlarm( BAlarmRecord alarmRecord )
  {
    // Since there is only one alarm to check against
    try
    {
      // A successful acknowledgement clears only the unacked bit; the alarm bit is cleared
      // separately by clearCertAlarm when a renewal succeeds.
      boolean ack = alarmSupport.ackAlarm( alarmRecord );
      if( ack )
      {
        setStatus( BStatus.make( getStatus(), BStatus.UNACKED_ALARM, false ) );
      }
      return BBoolean.make( ack );
    }
    catch( Exception ex )
    {
      log.log( Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(), log.isLoggable( Level.FINE ) ? ex : null );
    }
    // Reached only after an exception, which is logged instead of passed to the caller.
    return BBoolean.FALSE;
  }

//endregion Action Callbacks

//region Private Methods

  private static final String AMQP_PROVIDER = "NcsRmq";
  // These values are passed as they are to BAmqpConfiguration.make in makeAmqpConfiguration.
  private static final String AMQP_D2C_EXCHANGE = "";
  private static final String AMQP_C2D_QUEUE = "/queues/%s.station";
  private static final String AMQP_WS_PATH = "/api/v1/amqp";
  private static final String AMQP_WS_QUERY = "";
  private static final String AMQP_WS_PROTOCOL = "amqp";

  /** Interval in days between certificate expiration checks; also the time before expiration within which a failed renewal raises an alarm */
  private static final int CERT_EXPIRATION_CHECK_DAYS = 7;

  /** Federated Identity CA certificate alias */
  private static final String FDI_CA_ALIAS = "NCSFederatedIdentityCA";

  /**
   * Call out to the device cloud to start the registration workflow
   */
  public final void doStartRegistration()
  {
    // Refused when not operational, and skipped when an unexpired certificate already exists,
    // since that is taken to mean the station is already registered.
    if( !isOperational() )
    {
      log.warning( "Start registration called when Authenticator is not operational" );
      setStatusMessage( lex.get( "fdi.notOperational" ) );
      return;
    }

    if( getCertAlias() != null )
    {
      log.info( "Start registration called when already registered" );
      return;
    }

    // clear status message
    setStatusMessage( "" );

    // get station name if Sys.isStation(), otherwise use an empty string value
    String stationName = Sys.isStation() ? Sys.getStation().getStationName() : "";
    // The host id is made once: a child of the parent folder whose type is the auth dev configurer
    // supplies it, otherwise Sys.getHostId() does. The result is persisted for later
    // registrations.
    String hostId = getHostId();
    if( hostId.isEmpty() )
    {
      // First try a dev configurer to make the host id, otherwise use the system host id
      hostId = Arrays.stream( ((BClientAuthenticatorsFolder) getParent().as( BClientAuthenticatorsFolder.class )).getChildren( BIDevConfigurer.class ) )
        .filter( biDevConfigurer -> AUTH_DEV_CONFIGURER.equals( biDevConfigurer.getType().toString() ) )
        .findFirst()
        .map( biDevConfigurer -> String.valueOf( biDevConfigurer.configure( this, MAKE_HOST_ID ) ) )
        .orElse( Sys.getHostId() );
      setHostId( hostId );
    }

    // The station name is empty when this code is not running inside a station.
    FederatedIdentityBootstrapRequest request = new FederatedIdentityBootstrapRequest(
      getRegistrationHost(), stationName, hostId );
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", request.toMessage( true ) );
      } );
    // On error only the status message changes and nothing is retried, so registration has to be
    // started again.
    reqFuture.whenComplete( (resp, err) ->
    {
      if( err != null )
      {
        log.log( Level.SEVERE, "Error in Federated Identity init bootstrap: " + err.getMessage(), log.isLoggable( Level.FINE ) ? err : null );
        setStatusMessage( getInitError( err ) );
        return;
      }
      // On success the codes and expiry are stored for display, and the first UUID poll is
      // scheduled after deviceUuidDelay, ten seconds with the default.
      FederatedIdentityBootstrapResponse response = new FederatedIdentityBootstrapResponse( (HttpResponseMessage) resp );
      if( response.isSuccessful() )
      {
        log.config( "received successful bootstrap registration response" );
        setDeviceCode( response.getDeviceCode() );
        setUserCode( response.getUserCode() );
        setUserRegistrationUrl( BOrd.make( response.getRegistrationUrl() ) );
        setCodeExpiration( response.getExpirationTime() );
        executor.schedule( this::checkRegistered, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS );
      }
      else
      {
        log.severe( "bootstrap registration response missing device code" );
      }
    } );
  }

  /**
   * Checks to see if this device's registration has been approved
   */
  protected void checkRegistered()
  {
    // Stops polling once a system id exists, which ends any overlapping poll chains.
    if( !getSystemId().isEmpty() )
    {
      log.config( "system id already set, aborting" );
      return;
    }

    FederatedIdentityDeviceUuidRequest request = new FederatedIdentityDeviceUuidRequest(
      getRegistrationHost(), getDeviceCode() );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", request.toMessage( true ) );
      } );

    reqFuture.whenComplete( (resp, err) ->
    {
      if( err != null )
      {
        // After codeExpiration has passed, polling ends for good and the user has to restart
        // registration.
        if( BAbsTime.now().isAfter( getCodeExpiration() ) )
        {
          log.log( Level.INFO, "User code expired before device registered", log.isLoggable( Level.FINE ) ? err : null );
          setStatusMessage( lex.get( "fdi.expired" ) );
          return;
        }
        else if( err instanceof HttpStatusException )
        {
          HttpStatusException httpErr = (HttpStatusException) err;
          // Retry delay comes from the server's retry-after header, in seconds: a value of "5"
          // reschedules this check five seconds later. A missing header ends the polling.
          List<String> values = httpErr.getHeaders().get( "retry-after" );
          if( values == null || values.isEmpty() )
          {
            log.log( Level.WARNING, "Device not registered and no server retry", log.isLoggable( Level.FINE ) ? err : null );
            setStatusMessage( getInitError( err ) );
            return;
          }

          try
          {
            // A value that is not an integer also ends the polling, with only log records.
            int delay = Integer.parseInt( values.get( 0 ) );
            executor.schedule( this::checkRegistered, delay, TimeUnit.SECONDS );
          }
          catch( Exception ex )
          {
            log.log( Level.SEVERE, "Error getting device registration retry interval", log.isLoggable( Level.FINE ) ? ex : null );
            log.log( Level.SEVERE, "Device not registered", log.isLoggable( Level.FINE ) ? err : null );
          }
          return;
        }
        else
        {
          // Transport errors that are not HTTP status errors end the polling without changing the
          // status message.
          log.log( Level.SEVERE, "Error in Federated Identity get device uuid", log.isLoggable( Level.FINE ) ? err : null );
          return;
        }
      }

      // A response that arrives without error but is not successful is the pending case, handled
      // in the else branch below.
      FederatedIdentityDeviceUuidResponse response = new FederatedIdentityDeviceUuidResponse( (HttpResponseMessage) resp );
      if( response.isSuccessful() )
      {
        log.config( "received device UUID" );

        // Lock so that only one thread sets the system id
        synchronized( syncObj )
        {
          // Double-checked under the lock: if an overlapping poll already stored this same UUID,
          // this one returns without registering the resolver again.
          if( !getSystemId().isEmpty() && getSystemId().equals( response.getDeviceUuid() ) )
          {
            log.info( "system id already set, aborting" );
            return;
          }

          setSystemId( response.getDeviceUuid() );

          // With system id set we can now use BAmqpConfiguration to register AMQP link resolver
          registerAmqpLinkResolver();
        }
        // Setting registering also keeps checkCertExpiration from starting a rolling CSR while the
        // bootstrap CSR is in flight.
        setRegistrationState( BFedIdRegistrationState.registered );
        // stop sending registration requests
        registering = true;

        // initiate bootstrap CSR request
        makeBootstrapCSR();
      }
      else // UUID not ready, set up a retry
      {
        // Same retry-after handling as the error path; err is null here, so no throwable is
        // attached to the log record.
        List<String> values = ((HttpResponseMessage) resp).getHeaders().get( "retry-after" );
        if( values == null || values.isEmpty() )
        {
          log.log( Level.SEVERE, "Device not registered and no server retry", log.isLoggable( Level.FINE ) ? err : null );
          setStatusMessage( getInitError( err ) );
          return;
        }

        try
        {
          int delay = Integer.parseInt( values.get( 0 ) );
          executor.schedule( this::checkRegistered, delay, TimeUnit.SECONDS );
        }
        catch( Exception ex )
        {
          log.log( Level.SEVERE, "Error getting device registration retry interval", log.isLoggable( Level.FINE ) ? ex : null );
        }
      }
    } );
  }

  /**
   * Requests the network bootstrap certificate
   */
  protected void makeBootstrapCSR()
  {
    // Shows that authentication is pending until the rolling certificate is saved.
    setAuthenticationState( BFedIdAuthenticationState.authenticationPending );

    // A new RSA key pair for each attempt; the private key is stored only if the server signs the
    // request.
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();

    // Every alias is a prefix plus the system id, so these entries are tied to this registration.
    String alias = getBootstrapKeyStorePrefix() + getSystemId();

    FederatedIdentityCsrRequest request;
    try
    {
      // A self-signed certificate valid for 120 months, with the system id as subject, used only
      // to produce the CSR; the key is later saved with the chain the server returns.
      IX509CertificateEntry cert = makeX509Certificate( keyPair, alias, 120 );
      request = new FederatedIdentityCsrRequest.FederatedIdentityCsrRequestBuilder( getRegistrationHost(),
        CertUtils.generateCSR( cert ) ).deviceCode( getDeviceCode() ).build();
    }
    catch( Exception ex )
    {
      setStatusMessage( lex.get( "fdi.makeCsrError" ) );
      log.log( Level.SEVERE, "unable to generate certificate", log.isLoggable( Level.FINE ) ? ex : null );
      setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
      registering = false;
      return;
    }

    // A null message counts as a build failure, and registering is cleared so registration can be
    // tried again.
    IMessage msg = request.toMessage( true );
    if( msg == null )
    {
      setStatusMessage( lex.get( "fdi.sendCsrError" ) );
      log.severe( "unable to generate bootstrap CSR message" );
      setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
      registering = false;
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", msg );
      } );

    reqFuture.whenComplete( (resp, err) ->
    {
      if( err != null )
      {
        // Retries every minute while more than one minute remains before codeExpiration. With an
        // expiry of 10:00, a failure at 09:58:30 retries; a failure at 09:59:30 does not and
        // resets registration.
        if( getCodeExpiration().subtract( BRelTime.MINUTE ).isAfter( BAbsTime.now() ) )
        {
          log.log( Level.INFO, "Error requesting Federated Identity bootstrap CSR, retrying", log.isLoggable( Level.FINE ) ? err : null );
          setStatusMessage( lex.get( "fdi.makeCsrErrorRetry" ) );
          executor.schedule( this::makeBootstrapCSR, 1, TimeUnit.MINUTES );
        }
        else
        {
          log.log( Level.SEVERE, "Error in Federated Identity bootstrap CSR, station will need to be re-registered", log.isLoggable( Level.FINE ) ? err : null );
          setStatusMessage( getInitError( err ) );
          // Clearing the system id lets checkRegistered and doStartRegistration start over from
          // the beginning.
          setRegistrationState( BFedIdRegistrationState.unregistered );
          setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
          setSystemId( "" );
          // can start sending registration requests again
          registering = false;
        }
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse( (HttpResponseMessage) resp );
          if( response.isSuccessful() )
          {
            log.config( response.getMessage() );

            ICryptoManager certMgrFact = CertManagerFactory.getInstance();
            ITrustStore userTrustStore = certMgrFact.getUserTrustStore();
            X509Certificate[] certChain = response.getCertificates();

            // save the federated identity CA to the user truststore
            userTrustStore.setCertificateEntry( FDI_CA_ALIAS, certChain[certChain.length - 1] );
            userTrustStore.save();

            // retrieve the CoreKeyStore using the ISecurityInfoProvider
            ISecurityInfoProvider provider = AccessController.doPrivileged(
              (PrivilegedAction<ISecurityInfoProvider>) () ->
              {
                return SecurityInitializer.getInstance().getSecurityInfoProvider();
              } );

            CoreCryptoManager cryptoManager = CoreCryptoManager.get( provider );
            CoreKeyStore userKeyStore = (CoreKeyStore) cryptoManager.getKeyStore();
            synchronized( syncKeyStoreObj )
            {
              // Saved under currentCertPassword, so changeCertificatePassword can later re-encrypt
              // this entry with the matching old password.
              saveKeyEntry( userKeyStore, alias, keyPair, currentCertPassword, certChain );
            }

            // Tells linked consumers the new bootstrap alias before the rolling request is sent.
            fireCertificateUpdate( BString.make( alias ) );

            // now that bootstrap has been approved, request the network certificate
            // immediately
            makeRollingCsr();
          }
          else
          {
            // Throwing sends an unsuccessful response through the same retry-or-reset handling as
            // a response that cannot be parsed.
            throw new Exception( "Bootstrap CSR response was not successful: " + response.getMessage() );
          }
        }
        catch( Exception ex )
        {
          // response may have failed because of invalid registration
          // so check if we have time to re-register
          if( getCodeExpiration().subtract( BRelTime.MINUTE ).isAfter( BAbsTime.now() ) )
          {
            log.log( Level.INFO, "Error requesting Federated Identity bootstrap CSR, retrying", log.isLoggable( Level.FINE ) ? ex : null );
            setStatusMessage( lex.get( "fdi.makeCsrErrorRetry" ) );
            executor.schedule( this::makeBootstrapCSR, 1, TimeUnit.MINUTES );
          }
          else
          {
            setStatusMessage( lex.get( "fdi.CsrResponseError" ) );
            log.log( Level.SEVERE, "Error processing bootstrap certificate signing request response", log.isLoggable( Level.FINE ) ? ex : null );
            setRegistrationState( BFedIdRegistrationState.unregistered );
            setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
            setSystemId( "" );
            // can start sending registration requests again
            registering = false;
          }
        }
      }
    } );
  }

  // Requests the rolling certificate, authenticating the request with whichever valid certificate
  // getCertAlias picks. The returned future completes normally once a response is handled, even
  // one the server declines, after which a retry is scheduled. It completes exceptionally on
  // build, transport or parse failure.
  protected CompletableFuture<Void> makeRollingCsr()
  {
    CompletableFuture<Void> resultFuture = new CompletableFuture<>();

    // Get certificate alias to authenticate with on AMQP
    // Must use this alias, if it is available
    // A null value will be returned if neither the bootstrapped network certificate nor a bootstrap certificate has been saved yet
    String certAlias = getCertAlias();
    // Right after a bootstrap save this is the bootstrap alias; during later renewals it is the
    // rolling alias while that certificate is still unexpired.
    if( certAlias == null )
    {
      log.warning( "Unable to get certificate alias to use for rolling CSR request" );
      resultFuture.completeExceptionally( new Exception( "no valid certificate alias available." ) );
      return resultFuture;
    }

    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();

    String alias = getRollingKeyStorePrefix() + getSystemId();

    FederatedIdentityCsrRequest request;
    try
    {
      // resolve certificate alias and password to include with rolling CSR request
      // the password is resolved now, in a privileged action
      BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(
        certAlias,
        BPassword.make( AccessController.doPrivileged( (PrivilegedAction<String>) currentCertPassword::getValue ) ) );

      // The rolling placeholder certificate lasts three months, against 120 for the bootstrap one.
      IX509CertificateEntry cert = makeX509Certificate( keyPair, alias, 3 );
      request = new FederatedIdentityCsrRequest.FederatedIdentityCsrRequestBuilder( getRegistrationHost(),
        CertUtils.generateCSR( cert ) )
        .certificateAliasAndPassword( certAliasAndPass )
        .isRolling( true )
        .build();
    }
    catch( Exception ex )
    {
      setStatusMessage( lex.get( "fdi.makeCsrError" ) );
      log.log( Level.SEVERE, "unable to generate certificate", log.isLoggable( Level.FINE ) ? ex : null );
      setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
      // Build failures clear registering but schedule no retry; the weekly expiration check or a
      // restart will try again.
      registering = false;
      resultFuture.completeExceptionally( ex );
      return resultFuture;
    }

    IMessage msg = request.toMessage( true );
    if( msg == null )
    {
      setStatusMessage( lex.get( "fdi.sendCsrError" ) );
      log.severe( "unable to generate rolling CSR message" );
      setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
      registering = false;
      resultFuture.completeExceptionally( new IOException( "Unable to generate rolling CSR message" ) );
      return resultFuture;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", msg );
      } );

    reqFuture.whenComplete( (resp, err) ->
    {
      // Transport errors mark authentication as failed and retry after deviceUuidDelay, ten
      // seconds with the default.
      if( err != null )
      {
        log.log( Level.SEVERE, "Error in Federated Identity rolling CSR", log.isLoggable( Level.FINE ) ? err : null );
        setStatusMessage( getInitError( err ) );
        setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
        // make sure to retry
        executor.schedule( this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS );
        resultFuture.completeExceptionally( err );
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse( (HttpResponseMessage) resp );
          if( response.isSuccessful() )
          {
            log.config( response.getMessage() );

            // retrieve the CoreKeyStore using the ISecurityInfoProvider
            ISecurityInfoProvider provider = AccessController.doPrivileged(
              (PrivilegedAction<ISecurityInfoProvider>) () ->
              {
                return SecurityInitializer.getInstance().getSecurityInfoProvider();
              } );

            CoreCryptoManager cryptoManager = CoreCryptoManager.get( provider );
            CoreKeyStore userKeyStore = (CoreKeyStore) cryptoManager.getKeyStore();
            synchronized( syncKeyStoreObj )
            {
              // Overwrites any earlier rolling entry under the same alias, protected by the
              // tracked password.
              saveKeyEntry( userKeyStore, alias, keyPair, currentCertPassword, response.getCertificates() );
            }

            fireCertificateUpdate( BString.make( alias ) );

            // A new rolling certificate ends any outstanding renewal alarm.
            clearCertAlarm();

            setStatusMessage( "" );
            setAuthenticationState( BFedIdAuthenticationState.authenticated );

            // Have completed registration, CSR request, and renewal - can start sending registration requests again
            registering = false;

            // kick off device provisioning
            if( startProvisioning )
            {
              startProvisioning = false;
              deviceProvisioning();
            }
          }
          else
          {
            log.info( () -> "Rolling CSR response: " + response.getMessage() );
            // A declined response is logged with its message and retried after deviceUuidDelay
            // without changing the state slots.
            if( response.getCertificates() == null || response.getCertificates().length < 1 )
            {
              log.info( "Rolling CSR response did not contain any certificates" );
            }

            executor.schedule( this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS );
          }
          // Completing normally here means a declined renewal raises no alarm through
          // processCertRenewalResult.
          resultFuture.complete( null );
        }
        catch( Exception ex )
        {
          setStatusMessage( lex.get( "fdi.CsrResponseError" ) );
          log.log( Level.INFO, "Error processing rolling certificate signing request response", log.isLoggable( Level.FINE ) ? ex : null );
          setAuthenticationState( BFedIdAuthenticationState.authenticationFailed );
          executor.schedule( this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS );
          resultFuture.completeExceptionally( ex );
        }
      }
    } );

    return resultFuture;
  }

  // Renews the bootstrap certificate. It works like makeRollingCsr with isRolling false and a
  // 120-month placeholder, saves under the bootstrap alias, and schedules no retries or state
  // changes; an unsuccessful response fails the future.
  protected CompletableFuture<Void> makeBootstrapRenewalCsr()
  {
    CompletableFuture<Void> resultFuture = new CompletableFuture<>();

    // Get certificate alias to authenticate with on AMQP
    // Must use this alias, if it is available
    // A null value will be returned if neither the bootstrapped network certificate nor a bootstrap certificate has been saved yet
    String certAlias = getCertAlias();
    if( certAlias == null )
    {
      log.warning( "Unable to get certificate alias to use for bootstrap renewal CSR request" );
      resultFuture.completeExceptionally( new Exception( "no valid certificate alias available." ) );
      return resultFuture;
    }

    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();

    String alias = getBootstrapKeyStorePrefix() + getSystemId();

    FederatedIdentityCsrRequest request;
    try
    {
      // resolve certificate alias and password to include with bootstrap renewal CSR request
      // the password is resolved now, in a privileged action
      BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(
        certAlias,
        BPassword.make( AccessController.doPrivileged( (PrivilegedAction<String>) currentCertPassword::getValue ) ) );

      // The new bootstrap key is also generated locally and replaces the old entry only if the
      // server signs it.
      IX509CertificateEntry cert = makeX509Certificate( keyPair, alias, 120 );
      request = new FederatedIdentityCsrRequest.FederatedIdentityCsrRequestBuilder( getRegistrationHost(),
        CertUtils.generateCSR( cert ) )
        .certificateAliasAndPassword( certAliasAndPass )
        .isRolling( false )
        .build();
    }
    catch( Exception ex )
    {
      setStatusMessage( lex.get( "fdi.makeCsrError" ) );
      log.log( Level.SEVERE, "unable to generate certificate", log.isLoggable( Level.FINE ) ? ex : null );
      resultFuture.completeExceptionally( ex );
      return resultFuture;
    }

    IMessage msg = request.toMessage( true );
    if( msg == null )
    {
      setStatusMessage( lex.get( "fdi.sendCsrError" ) );
      log.severe( "unable to generate bootstrap CSR renewal message" );
      resultFuture.completeExceptionally( new IOException( "Unable to generate bootstrap CSR renewal message" ) );
      return resultFuture;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", msg );
      } );

    reqFuture.whenComplete( (resp, err) ->
    {
      if( err != null )
      {
        log.log( Level.SEVERE, "Error in Federated Identity bootstrap CSR renewal", log.isLoggable( Level.FINE ) ? err : null );
        setStatusMessage( getInitError( err ) );
        resultFuture.completeExceptionally( err );
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse( (HttpResponseMessage) resp );
          if( response.isSuccessful() )
          {
            log.config( response.getMessage() );

            // retrieve the CoreKeyStore using the ISecurityInfoProvider
            ISecurityInfoProvider provider = AccessController.doPrivileged(
              (PrivilegedAction<ISecurityInfoProvider>) () ->
              {
                return SecurityInitializer.getInstance().getSecurityInfoProvider();
              } );

            CoreCryptoManager cryptoManager = CoreCryptoManager.get( provider );
            CoreKeyStore userKeyStore = (CoreKeyStore) cryptoManager.getKeyStore();
            synchronized( syncKeyStoreObj )
            {
              saveKeyEntry( userKeyStore, alias, keyPair, currentCertPassword, response.getCertificates() );
            }

            fireCertificateUpdate( BString.make( alias ) );

            clearCertAlarm();
          }
          else
          {
            // Failing the future lets checkCertExpiration decide, through
            // processCertRenewalResult, whether to raise the alarm.
            throw new Exception( "Bootstrap CSR renewal response was not successful: " + response.getMessage() );
          }
          resultFuture.complete( null );
        }
        catch( Exception ex )
        {
          setStatusMessage( lex.get( "fdi.CsrResponseError" ) );
          log.log( Level.SEVERE, "Error processing rolling certificate signing request response", log.isLoggable( Level.FINE ) ? ex : null );
          resultFuture.completeExceptionally( ex );
        }
      }
    } );

    return resultFuture;
  }

  /**
   * Checks for device provisioning information
   */
  protected void deviceProvisioning()
  {
    // resolve certificate alias and password to include with device provisioning request
    // the password is resolved now, in a privileged action
    BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(
      getCertAlias(),
      BPassword.make( AccessController.doPrivileged( (PrivilegedAction<String>) currentCertPassword::getValue ) ) );

    // Sends the stored configuration identifier, so the server can answer 304 when nothing has
    // changed.
    FederatedIdentityDeviceProvisioningInfoRequest request = new FederatedIdentityDeviceProvisioningInfoRequest(
      getRegistrationHost(),
      getProvisioning().getConfigurationIdentifier(),
      certAliasAndPass );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", request.toMessage( true ) );
      } );

    reqFuture.whenComplete( (resp, err) ->
    {
      // defaulting to 15 minutes for the retry
      int retry = 900;
      // Every outcome reschedules. A 304 with retry-after "600" polls again in ten minutes;
      // without the header the 900 second default applies.
      if( err != null )
      {
        if( err instanceof HttpStatusException )
        {
          HttpStatusException httpErr = (HttpStatusException) err;
          // config identifier hasn't changed--no need to update
          if( httpErr.getStatusCode() == 304 )
          {
            log.config( "device provisioning information unchanged" );
          }

          List<String> headers = httpErr.getHeaders().get( "retry-after" );
          if( headers != null && !headers.isEmpty() )
          {
            retry = Integer.parseInt( headers.get( 0 ) );
          }
        }
        else
        {
          // Errors other than HTTP status errors set the status message and still retry after 900
          // seconds.
          log.log( Level.SEVERE, "Error receiving device provisioning info response", log.isLoggable( Level.FINE ) ? err : null );
          setStatusMessage( getInitError( err ) );
        }
      }
      else
      {
        try
        {
          // Applies the received configuration, stores the ETag as the new identifier, and takes
          // the next poll interval from the response.
          FederatedIdentityDeviceProvisioningInfoResponse response = new FederatedIdentityDeviceProvisioningInfoResponse( (HttpResponseMessage) resp );
          log.config( "received updated device provisioning information" );
          getProvisioning().configureCCS( response.getConfig() );
          getProvisioning().setConfigurationIdentifier( response.getETag() );
          retry = response.getRetry();
        }
        catch( Exception ex )
        {
          // A parse or apply failure keeps the 900 second default, because retry is assigned only
          // after both steps succeed.
          log.log( Level.SEVERE, "Error processing device provisioning info response", log.isLoggable( Level.FINE ) ? ex : null );
        }
      }

      // schedule next provisioning info request
      executor.schedule( this::deviceProvisioning, retry, TimeUnit.SECONDS );
    } );
  }

  /**
   * Makes the self-signed X509 certificate used to generate a CSR
   *
   * @param keyPair use to sign the certificate
   * @param alias   alias of the certificate
   * @param months  validity period in months
   * @return the certificate
   */
  protected final IX509CertificateEntry makeX509Certificate( KeyPair keyPair, String alias, int months )
    throws Exception
  {
    // Issuer and subject are both CN=<system id>, because the certificate is self-signed.
    String dn = String.format( "CN=%s", getSystemId() );
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    // Calendar clamps the day when adding months: 3 months from 31 January gives 30 April.
    cal.add( Calendar.MONTH, months );
    Date notAfter = cal.getTime();
    NCertificateParameters parameters = new NCertificateParameters( alias, dn, dn, notBefore, notAfter, 0, KeyPurpose.CLIENT_CERT, null, null, null );

    return CertUtils.generateSelfSignedCert( keyPair, parameters );
  }

  // The throwable is ignored; every failure shows the same general lexicon text.
  public String getInitError( Throwable err )
  {
    return lex.get( "fdi.generalError" );
  }

  // Returns the rolling alias if its certificate has not expired, otherwise the bootstrap alias if
  // that one has not, otherwise null. Keystore errors are logged and also give null.
  public String getCertAlias()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate( alias );

      Date now = Date.from( Instant.now() );
      // Is the rolling certificate still valid?
      if( cert != null && cert.getNotAfter().after( now ) )
      {
        return alias;
      }
      else // Check bootstrap
      {
        alias = getBootstrapKeyStorePrefix() + getSystemId();
        cert = userKeyStore.getCertificate( alias );
        if( cert != null && cert.getNotAfter().after( now ) )
        {
          return alias;
        }
      }
    }
    catch( Exception ex )
    {
      log.log( Level.WARNING, "error getting FDI cert", log.isLoggable( Level.FINE ) ? ex : null );
    }

    return null;
  }

  // Writes the private key and chain under the given password and saves the keystore right away.
  // The SecretChars holding the password is closed by try-with-resources when done.
  private static void saveKeyEntry( CoreKeyStore keyStore, String alias, KeyPair keyPair, BPassword password, X509Certificate[] certChain )
    throws Exception
  {
    log.finer( () -> String.format( "Saving key entry for alias %s", alias ) );

    try( SecretChars secret = AccessController.doPrivileged( (PrivilegedAction<SecretChars>) password::getSecretChars ) )
    {
      keyStore.setKeyEntry( alias, keyPair.getPrivate(), secret.get(), certChain, false );
      keyStore.save();
    }
  }

  // Re-encrypts one entry by reading its private key with the current password and writing it
  // back, with the same chain, under the new one. It does not save, so callers save once after
  // every entry has changed.
  protected final void changeKeyEntryPassword( IKeyStore keyStore, String alias, BPassword currentPassword, BPassword newPassword )
    throws Exception
  {
    log.finer( () -> String.format( "Changing password for key entry with alias %s", alias ) );

    try( SecretChars currentSecret = AccessController.doPrivileged( (PrivilegedAction<SecretChars>) currentPassword::getSecretChars ) )
    {
      try( SecretChars newSecret = AccessController.doPrivileged( (PrivilegedAction<SecretChars>) newPassword::getSecretChars ) )
      {
        Key privateKey = keyStore.getKey( alias, currentSecret.get() );
        X509Certificate[] certChain = keyStore.getCertificateChain( alias );

        keyStore.setKeyEntry( alias, privateKey, newSecret.get(), certChain );
      }
    }

  }

  // Bootstrap aliases are this prefix plus the system id; subclasses may override the prefix.
  protected String getBootstrapKeyStorePrefix()
  {
    return "FedIdBootstrap_";
  }

  // Rolling aliases are this prefix plus the system id; subclasses may override the prefix.
  protected String getRollingKeyStorePrefix()
  {
    return "FedId_";
  }

  // Generates and persists a configuration on first use once a system id exists, then registers a
  // resolver under its provider type. It is called from descendantsStarted and again after the
  // UUID is received.
  private void registerAmqpLinkResolver()
  {
    BAmqpConfiguration configuration = getAmqpConfiguration();
    // Protect against empty provider type
    if( configuration.getProviderType().isEmpty() )
    {
      // Must wait until system id is set to make an AMQP configuration
      if( getSystemId().isEmpty() )
      {
        return;
      }
      configuration = makeAmqpConfiguration();
      setAmqpConfiguration( configuration );
    }

    // Registering again under the same provider type passes a resolver built from the current
    // configuration to the factory.
    IAmqpLinkResolver amqpLinkResolver = NcsAmqpLinkResolverFactory.createResolver( configuration );
    AmqpLinkResolverFactory.getInstance()
      .registerResolver( configuration.getProviderType(), amqpLinkResolver );
  }

  // The broker host is registrationHost and authentication uses JWT; the other values come from
  // the constants above.
  private BAmqpConfiguration makeAmqpConfiguration()
  {
    return BAmqpConfiguration.make(
      AMQP_PROVIDER,                 // provider technology
      getRegistrationHost(),                // broker host name
      AMQP_D2C_EXCHANGE,                    // device to cloud exchange
      AMQP_C2D_QUEUE,                       // cloud to device queue (with path replacement)
      AmqpWebSocket.make( AMQP_WS_PATH, AMQP_WS_QUERY, AMQP_WS_PROTOCOL ),
      BAmqpAuthenticationType.jwt );        // authentication type
  }

  private void registerTransport()
  {
    getConnectionService().ifPresent( ccs ->
    {
      // The channel named "Messaging" is cast to BMessagingChannel. Without a connection service
      // the field keeps its previous value.
      messagingChannel = (BMessagingChannel) ccs.getChannel( "Messaging" );
    } );

    if( messagingChannel == null )
    {
      log.warning( "Could not find messaging channel for use by the Federated Identity Authenticator; will not be able to authenticate!" );
    }
  }

  // Checks the rolling certificate for revocation once a day. The finally block reschedules even
  // after an early return or an error.
  protected void checkOcsp()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate[] certChain = userKeyStore.getCertificateChain( alias );
      // An OCSP request needs the certificate and its issuer, so a missing or single-entry chain
      // skips the check.
      if( certChain == null || certChain.length <= 1 )
      {
        // need the client certificate AND it's issuer to send an OCSP request
        return;
      }

      // create OCSP request using certificate AND it's issuer
      FederatedIdentityOcspRequest request = new FederatedIdentityOcspRequest( null, certChain[0], certChain[1] );
      IMessage msg = request.toMessage( true );
      if( msg != null )
      {
        CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
          (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
          {
            return messagingChannel.sendAsync( "HTTP", msg );
          } );

        reqFuture.whenComplete( (resp, err) ->
        {
          try
          {
            // A server error is only logged; revocation is acted on only when a response is
            // parsed.
            if( err != null )
            {
              // we need to distinguish between a server error and a revoked certificate
              log.info( "error from OCSP server" );
            }
            else
            {
              // The chain's last certificate is passed along with the response.
              FederatedIdentityOcspResponse response = new FederatedIdentityOcspResponse(
                (HttpResponseMessage) resp, certChain[certChain.length - 1] );
              CertificateStatus certStatus = response.getCertStatus( request.getCertificateID() );
              // Only a revocation whose reason is cessationOfOperation disables the connection
              // service and faults its configuration; other reasons and statuses take no action.
              if( certStatus instanceof org.bouncycastle.cert.ocsp.RevokedStatus )
              {
                RevokedStatus revokedStatus = (RevokedStatus) certStatus;
                if( revokedStatus.hasRevocationReason() &&
                  revokedStatus.getRevocationReason() == CRLReason.cessationOfOperation )
                {
                  getConnectionService().ifPresent( ccs ->
                  {
                    ccs.setEnabled( false );
                    ccs.configFail( lex.get( "fdi.cert.revoked" ) );
                  } );
                }
              }
              // all good!
            }
          }
          catch( Exception ex )
          {
            log.log( Level.INFO, "error processing OCSP response", log.isLoggable( Level.FINE ) ? ex : null );
            throw new RuntimeException( ex );
          }
        } );
      }
      else
      {
        setStatusMessage( lex.get( "fdi.sendOcspError" ) );
        log.info( "unable to generate OCSP message" );
      }
    }
    catch( Exception ex )
    {
      log.log( Level.INFO, "error preforming OCSP check", log.isLoggable( Level.FINE ) ? ex : null );
    }
    finally
    {
      // checks once a day
      executor.schedule( this::checkOcsp, 1, TimeUnit.DAYS );
    }
  }

  // Runs every CERT_EXPIRATION_CHECK_DAYS days; the rolling and bootstrap certificates are checked
  // on their own, so both may be renewed in one pass.
  protected void checkCertExpiration()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate( alias );

      if( cert != null )
      {
        // Renewal starts when expiry falls before the time that nextMonth() gives from now. A
        // certificate further out starts provisioning instead, on the first run only.
        BAbsTime expiration = BAbsTime.make( cert.getNotAfter().getTime() );
        // check rolling cert and see if it is running out (using the 'nextMonth')
        if( expiration.isBefore( BAbsTime.now().nextMonth() ) )
        {
          // renew the rolling certificate through the rolling CSR flow
          makeRollingCsr().whenComplete( ( resp, err ) -> processCertRenewalResult( err, expiration, "fdi.cert.expiration.rolling" ) );
        }
        else if( startProvisioning )
        {
          // not expiring at all, so kick off provisioning otherwise
          startProvisioning = false;
          // clear status message
          setStatusMessage( "" );

          // Covers a restart with a certificate that is still valid: provisioning starts and the
          // state becomes authenticated without any CSR.
          deviceProvisioning();
          setAuthenticationState( BFedIdAuthenticationState.authenticated );
        }
      }

      // Let's check for bootstrap renewal too
      alias = getBootstrapKeyStorePrefix() + getSystemId();
      // The bootstrap entry is read into a separate variable, so cert still refers to the rolling
      // certificate below.
      X509Certificate bootCert = userKeyStore.getCertificate( alias );
      if( bootCert != null )
      {
        // No rolling certificate yet; request one unless registration is in progress
        if( cert == null && !registering )
        {
          makeRollingCsr();
        }

        // The same nextMonth() window as the rolling check decides when the bootstrap certificate
        // is renewed.
        BAbsTime expiration = BAbsTime.make( bootCert.getNotAfter().getTime() );
        if( expiration.isBefore( BAbsTime.now().nextMonth() ) )
        {
          // renew the bootstrap certificate since it is about to expire
          makeBootstrapRenewalCsr().whenComplete( ( resp, err ) ->
          {
            // only raise an alarm if this renewal attempt fails very close to the expiration of the bootstrap cert
            processCertRenewalResult( err, expiration, "fdi.cert.expiration.bootstrap" );
          } );
        }
      }
    }
    catch( Exception ex )
    {
      log.log( Level.SEVERE, "error checking certificate expiration", log.isLoggable( Level.FINE ) ? ex : null );
    }
    finally
    {
      executor.schedule( this::checkCertExpiration, CERT_EXPIRATION_CHECK_DAYS, TimeUnit.DAYS );
    }
  }

  // Raises the alarm only when the renewal failed and expiry is within CERT_EXPIRATION_CHECK_DAYS.
  // A failed renewal of a certificate expiring in five days raises it; one expiring in twenty days
  // does not, and the next weekly check tries again.
  private void processCertRenewalResult( Throwable err, BAbsTime expiration, String reasonKey )
  {
    if( err != null && expiration.isBefore( BAbsTime.now().add( BRelTime.makeDays( CERT_EXPIRATION_CHECK_DAYS ) ) ) )
    {
      raiseCertAlarm( reasonKey, expiration );
    }
  }

  private void raiseCertAlarm( String reasonKey, BAbsTime expiration )
  {
    // Raises at most one alarm while the status is already in alarm. The message text gets the
    // reason text and the expiry appended.
    if( !getStatus().isAlarm() )
    {
      BFacets alarmData = getAlarmSourceInfo().makeAlarmData( BSourceState.offnormal );
      String msgText = alarmData.gets( "msgText", "" );
      alarmData = BFacets.make( alarmData, "msgText",
        BString.make( msgText + " \n" + lex.get( reasonKey ) + ' ' + expiration.encodeToString() ) );
      try
      {
        alarmSupport.newOffnormalAlarm( alarmData );
      }
      catch( Exception ex )
      {
        log.log( Level.SEVERE, "Cannot generate off normal alarm for certificate expiration:" + ex.getLocalizedMessage(),
          log.isLoggable( Level.FINE ) ? ex : null );
      }
      // The alarm and unacked bits are set even when alarm generation threw.
      int newStatus = getStatus().getBits();
      newStatus |= BStatus.ALARM | BStatus.UNACKED_ALARM;
      setStatus( BStatus.make( newStatus ) );
    }
  }

  // Clears only the alarm bit; the unacked bit stays until doAckAlarm succeeds.
  private void clearCertAlarm()
  {
    if( getStatus().isAlarm() )
    {
      // Clear the alarm flag
      setStatus( BStatus.make( getStatus(), BStatus.ALARM, false ) );
      try
      {
        alarmSupport.toNormal( null );
      }
      catch( Exception ex )
      {
        log.log( Level.WARNING, "Cannot clear offnormal alarm for certificate expiration:" + ex.getMessage(),
          log.isLoggable( Level.FINE ) ? ex : null );
      }
    }
  }

  // Builds the default slot value: the source name and the offnormal and normal texts are formats
  // resolved when an alarm is generated.
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName( BFormat.make( "CloudLink %parent.displayName%" ) );
    asi.setToOffnormalText( BFormat.make( "%lexicon(cloudLink:fdi.cert.failure)%" ) );
    asi.setToNormalText( BFormat.make( "%lexicon(cloudLink:fdi.cert.success)%" ) );
    return asi;
  }

  /**
   * Ensure the displayNames property exists, or create it
   */
  private void ensureDisplayNameMap()
  {
    // Adds a new map when none exists, merges the two names into an existing map while keeping its
    // other entries, and replaces a value that is not a map.
    Property displayNamesProp = getProperty( DISPLAY_NAMES_PROP );
    if( displayNamesProp == null )
    {
      HashMap<String, BFormat> map = new HashMap<>();
      map.put( userCode.getName(), BFormat.make( lex.get( "fdi.userCode" ) ) );
      map.put( userRegistrationUrl.getName(), BFormat.make( lex.get( "fdi.userRegistrationUrl" ) ) );
      add( DISPLAY_NAMES_PROP, BNameMap.make( map ), 4 );
    }
    else
    {
      BValue displayNames = get( displayNamesProp );
      if( displayNames instanceof BNameMap )
      {
        BNameMap newNameMap = BNameMap.make( (BNameMap) displayNames, userCode.getName(), lex.get( "fdi.userCode" ) );
        newNameMap = BNameMap.make( newNameMap, userRegistrationUrl.getName(), BFormat.make( lex.get( "fdi.userRegistrationUrl" ) ) );
        // Since BNameMap is immutable we have to set this
        set( DISPLAY_NAMES_PROP, newNameMap );
      }
      else
      {
        HashMap<String, BFormat> map = new HashMap<>();
        map.put( userCode.getName(), BFormat.make( lex.get( "fdi.userCode" ) ) );
        map.put( userRegistrationUrl.getName(), BFormat.make( lex.get( "fdi.userRegistrationUrl" ) ) );
        // This should not happen but if outside logic broke the displayNames property this should fix it
        set( DISPLAY_NAMES_PROP, BNameMap.make( map ) );
      }
    }
  }

  private CompletableFuture<FederatedIdentityBrokerTokenResponse> getBrokerToken()
  {
    // The request is authenticated with the current certificate alias and the tracked password
    // object itself.
    FederatedIdentityBrokerTokenRequest request = new FederatedIdentityBrokerTokenRequest(
      getRegistrationHost(),
      new BCertificateAliasAndPassword(
        getCertAlias(),
        currentCertPassword ) );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>) () ->
      {
        return messagingChannel.sendAsync( "HTTP", request.toMessage( true ) );
      } );

    CompletableFuture<FederatedIdentityBrokerTokenResponse> responseFuture = new CompletableFuture<>();
    // The future fails only on a transport error; an unsuccessful token response still completes
    // normally, and getConnectionInfo checks isSuccessful.
    reqFuture.whenComplete( (resp, err) ->
    {
      if( err != null )
      {
        log.log( Level.WARNING, "Error getting device to broker token: " + err.getMessage(), log.isLoggable( Level.FINE ) ? err : null );
        responseFuture.completeExceptionally( err );
      }
      else
      {
        FederatedIdentityBrokerTokenResponse response = new FederatedIdentityBrokerTokenResponse( (HttpResponseMessage) resp );
        responseFuture.complete( response );
      }
    } );

    return responseFuture;
  }

//endregion Private Methods
}
