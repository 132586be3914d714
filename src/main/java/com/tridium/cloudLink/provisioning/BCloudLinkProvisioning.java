package com.tridium.cloudLink.provisioning;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * Applies provisioning information to the Cloud Connection Service (CCS). Authenticators, transports, channels
 * and other components that are already installed are updated, and those that are not installed are created and
 * populated. Types from the program module are never installed. Each element of provisioning data is wrapped in a
 * {@link com.tridium.cloudLink.provisioning.ComponentConfiguration}, and these are collected in a
 * {@link com.tridium.cloudLink.provisioning.CloudLinkConfiguration}, which is applied in a fixed order.
 */
@NiagaraType
@NiagaraProperty(
  name = "configurationIdentifier",
  type = "BString",
  defaultValue = "BString.DEFAULT"
)
public class BCloudLinkProvisioning
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "configurationIdentifier"

  /**
   * Slot for the {@code configurationIdentifier} property.
   * @see #getConfigurationIdentifier
   * @see #setConfigurationIdentifier
   */
  @Generated
  public static final Property configurationIdentifier = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code configurationIdentifier} property.
   * @see #configurationIdentifier
   */
  @Generated
  public String getConfigurationIdentifier() { return getString(configurationIdentifier); }

  /**
   * Set method for the {@code configurationIdentifier} property.
   * @see #getConfigurationIdentifier
   */
  @Generated
  public void setConfigurationIdentifier(String v) { setString(configurationIdentifier, v, null); }

  //endregion Property "configurationIdentifier"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudLinkProvisioning.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Apply the given configuration to the enclosing cloud connection service and save the station.
   */
  public void configureCCS(CloudLinkConfiguration configuration)
  {
  	if (configuration == null)
	{
	  log.info("configureCCS invoked with null configuration");
	  return;
	}
  
    BCloudConnectionService ccs = getCloudConnectionService();
    if (ccs == null)
	{
	  log.info("configureCCS unable to locate cloud connection service");
	  return;
	}
	  
    BClientAuthenticatorsFolder authenticators = ccs.getAuthenticators();

	for (ComponentConfiguration config : configuration.getAuthenticators())
	{
	  processConfiguration(authenticators, config, BAbstractClientAuthenticator.class);
	}

	BTransportsFolder transports = ccs.getTransports();

	for (ComponentConfiguration config : configuration.getTransports())
	{
	  processConfiguration(transports, config, BAbstractTransport.class);
	}

	BClientChannelsFolder channels = ccs.getChannels();

	for (ComponentConfiguration config : configuration.getChannels())
	{
	  processConfiguration(channels, config, BAbstractClientChannel.class);
	}

	if (configuration.getTransports().isEmpty() == false )
	{
	  // if transports are provisioned, try to configure messaging channel using them
	  BAbstractClientChannel channel = channels.getChannel("Messaging");
	  if (channel != null)
	  {
		BMessageChannelConfig channelConfig = (BMessageChannelConfig)channel.getChannelConfig();

		channelConfig.configureTransports();
	  }
	}

    for (ComponentConfiguration config: configuration.getComponents())
	{
	  processConfiguration(ccs, config, BValue.class);
	}
  	
	BStation station = Sys.getStation();
	
	if (station != null)
	{
	  station.save();
	}
  }
  
  /**
   * Process the specified configuration by adding or setting a value in the provided parent.
   */
  private void processConfiguration(BComplex parent, ComponentConfiguration config, Class<? extends BValue> typeRestriction)
  {

	 Property property = parent.getProperty(config.getName());
	 
	 if (property == null)
	 {
		 if (parent.isStruct()) 
		 {
		 	log.info(() -> String.format("Skipping addition of dynamic slot %s; cannot add to a BStruct of type %s", config.getName(), parent.getType().getTypeName()));
		 	return;
		 }
		 
	     BTypeSpec spec = BTypeSpec.make(config.getModule(), config.getType());
	     BValue propertyValue;
	     
	     try {
	        if (!isLegalType(spec.getTypeInfo()))
	        {  
	          log.warning( () -> String.format("Attempted to install object with forbidden type %s, skipping", spec) );  
	          return;
	        }
		      
	        if (!spec.getTypeInfo().is( BSimple.TYPE) )
	        {
	          BObject obj = spec.getInstance();
	          if (!typeRestriction.isInstance(obj))
	          {
	            log.info(() -> String.format("unable to create %s as a %s", spec, typeRestriction.getName()));
	            return;
	          }
	          
	          BComplex complexValue = (BComplex)obj;
	          processSlots(config, complexValue);
	          propertyValue = complexValue;
	
	        }
	        else
	        {
	          propertyValue = makeValue(spec, config.getValue());
	        }
	     }
	     catch (TypeNotFoundException ex)
	     {
	       log.log(Level.WARNING, "Provisioning information contains unknown type " + spec, (log.isLoggable(Level.FINE) ? ex : null));
	       return;
	     }
	     
		 BFacets facets = null;
		 int flags = 0;
		 
		 try 
		 {
		   facets = BFacets.make(config.getFacets());
		 }
		 catch (IOException ex) 
		 {
		   log.log(Level.INFO, "error deserializing facets [" + config.getFacets() + ']', (log.isLoggable(Level.FINE) ? ex : null));
		 } 
		 
		 if (config.getFlags() != null)
		 {
		   flags = Flags.decodeFromString(config.getFlags());
		 }
		
		 try
		 {
 		   ((BIPropertyContainer)parent).add(config.getName(), propertyValue, flags, facets, null);
		 }
		 catch (Exception ex)
		 {
		   log.log(Level.INFO, "unable to add property [" + config.getName() + "] to parent [" + parent.getName() + ']', (log.isLoggable(Level.FINE) ? ex : null));
		 }
	 }
	 else
	 {
		 BTypeSpec typeSpec = BTypeSpec.make(config.getModule(), config.getType());
		 
		 Type configType;
		 try
		 {
		   configType = typeSpec.getResolvedType();
		 }
		 catch (TypeNotFoundException ex)
		 {
		   log.log(Level.WARNING, "Provisioning information contains unknown type " + typeSpec, (log.isLoggable(Level.FINE) ? ex : null));
		   return;
		 }
		 
		 if (!configType.is(property.getType()))
		 {
		   log.info(() -> String.format("Configuration type %s:%s does not match type %s of existing property value of %s", config.getModule(), config.getType(), property.getType().getTypeSpec().toString(null), config.getName()));
		   return;
		 }
	
		 if (property.getType().is(BSimple.TYPE))
		 {
		   parent.set(property, makeValue(typeSpec, config.getValue()));
		 }
		 else
		 {
		   BComplex value = parent.get(property).asComplex();
		   
		   // Only create new object if the types don't match
		   if (value.getType().is(configType))
		   {
			 processSlots(config, value);
		   }
		   else
		   {
			 if (!isLegalType(typeSpec.getTypeInfo()))
			 {
			   log.warning( () -> String.format("Attempted to install object with forbidden type %s, skipping", typeSpec) );
			   return;
			 }
			 value = (BComplex)typeSpec.getInstance();
			 processSlots(config, value);
			 parent.set(property, value);
		   }
		 }
	 }
  }

  /**
   * Process all the slots below the current level.
   */
  private void processSlots(ComponentConfiguration config, BComplex complexValue)
  {
	for (ComponentConfiguration componentConfiguration : config.getProperties())
	{
	  processConfiguration(complexValue, componentConfiguration, BValue.class);
	}
  }

  /**
   * Attempt to construct a reference BCloudConnectionService by navigating what should be a very short ancestry chain.
   *
   * @return A BCloudConnectionService reference or null if the reference could not be constructed.
   */
  protected BCloudConnectionService getCloudConnectionService()
  {
    BComplex parent = getParent();
    
    while (parent != null && !(parent instanceof BCloudConnectionService))
    {
      parent = parent.getParent();
    }
    
    return (BCloudConnectionService)parent;
  }

  /**
   * Create a BSimple from an arbitrary value
   * @param spec The type spec of the value instance to be created.
   * @param obj The simple value object
   * @return A Niagara simple instantiated from the input object.
   */
  protected BSimple makeValue(BTypeSpec spec, Object obj)
  {
    try 
    {
	  if (obj instanceof String)
	  {
		return (BSimple)spec.getInstance().asSimple().decodeFromString((String)obj);
	  }
	  else if (obj instanceof Boolean)
	  {
		return BBoolean.make((Boolean)obj);    
	  }
	  else if (obj instanceof Double)
	  {
		return BDouble.make((Double)obj);    
	  }
	  else if (obj instanceof Integer)
	  {
		return BInteger.make((Integer)obj);    
	  }
	  else if (obj instanceof Long)
	  {
		return BLong.make((Long)obj);    
	  }
	  else if (obj instanceof Float)
	  {
		return BFloat.make((Float)obj);    
	  }
	  else
	  {
		return (BSimple)spec.getInstance().asSimple().decodeFromString(obj.toString());    
	  }
    }
    catch (IOException ex)
    {
      log.log(Level.INFO, "error deserializing value [" + obj + ']', (log.isLoggable(Level.FINE) ? ex : null));
    }
    
    return spec.getInstance().asSimple();
  }

  private static boolean isLegalType(TypeInfo typeInfo)
  {
    if ("program".equals(typeInfo.getModuleName()))
    {
      return false;
    }
    
    return true;
  }

  public static final BCloudLinkProvisioning DEFAULT = new BCloudLinkProvisioning();
  
  protected static final Logger log = Logger.getLogger("cloudLink.provisioning");
}
