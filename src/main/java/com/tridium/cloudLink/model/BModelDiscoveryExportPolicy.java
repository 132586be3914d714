package com.tridium.cloudLink.model;

import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.clUtils.util.CloudIdConstants;
import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Relation;

@NiagaraType
public class BModelDiscoveryExportPolicy
    extends BModelExportPolicy
{
// Type
///////////////////////////////////////////////////////////////////////////

@Generated
  public Type getType() { return TYPE; }

@Generated
  public static final Type TYPE = Sys.loadType(BModelDiscoveryExportPolicy.class);

///////////////////////////////////////////////////////////////////////////
// Component Lifecycle
///////////////////////////////////////////////////////////////////////////
@Override
public void started() throws Exception
{
  super.started();

  try
  {
    Sys.findService(BModelDiscoveryService.TYPE).ifPresent(biService -> {
      linkTo("modelExportLink", (BComponent) biService, BModelDiscoveryService.modelDiscoveryComplete, BAbstractDescriptor.execute);
    });
  }
  catch (Exception ex)
  {
    log.log(
      Level.WARNING,
      String.format("Cannot link model discovery completion to model export execution: %s", ex),
      log.isLoggable(Level.FINE) ? ex : null);
  }

}

///////////////////////////////////////////////////////////////////////////
// Model Discovery
///////////////////////////////////////////////////////////////////////////
@Override
public Predicate<BComponent> getComponentTypeIncludedInModel()
{
  return c -> true;
}

@Override
public Predicate<Relation> getRelationTypeIncludeInModel()
{
  return r -> true;
}

// Implementation
///////////////////////////////////////////////////////////////////////////
@Override
protected void initialize()
{
  try
  {
    modelDiscoveryService = (BModelDiscoveryService) Sys.findService(BModelDiscoveryService.TYPE)
                                                        .orElseThrow(() -> new IllegalStateException("No Model Discovery Service found in station"));
    BOrd fileOrd = modelDiscoveryService.getModelFile();

    BIFile modelFile = BFileSystem.INSTANCE.makeFile((FilePath) fileOrd.parse()[0]);
    zipFile = new ZipFile(((BLocalFileStore) modelFile.getStore()).getLocalFile());
    networkIds = new ArrayList<>();
    returnedService = false;
    modelResults = zipFile.entries();
  }
  catch (Exception e)
  {
    throw new LocalizableRuntimeException("clUtils", "modelDiscovery.exportPolicy.initializeError", new Object[] {e.toString()}, e);
  }
}

@Override
protected void cleanup()
{
  try
  {
    if (zipFile != null)
    {
      zipFile.close();
    }
  }
  catch (Exception e)
  {
    throw new LocalizableRuntimeException("clUtils", "modelDiscovery.exportPolicy.cleanupError", new Object[] {e.toString()}, e);
  }
}

@Override
public boolean hasNext()
{
  if (modelResults == null)
  {
    return false;
  }
  else if (modelResults.hasMoreElements())
  {
    return true;
  }
  return !returnedService;
}

@Override
public Object next()
{
  if (modelResults == null)
  {
    return null;
  }

  try
  {
    if (modelResults.hasMoreElements())
    {
      ZipEntry ze = modelResults.nextElement();
      InputStream is = zipFile.getInputStream(ze);
      JSONObject o = DiscoveryUtils.readJSONObject(is);
      if (ze.getName().endsWith("networkInfo.json"))
      {
        networkIds.add(o.optString("cloudId", null));
      }
      return o;
    }

    if (returnedService)
    {
      return null;
    }
    JSONObject o = new JSONObject();
    BCloudConnectionService svc = (BCloudConnectionService) getPolicyContainer().getChannel().getConnectionService().orElse(null);
    o.put("name", svc != null ? svc.getDisplayName(null) : "null");
    if (svc != null)
    {
      o.put("cloudId", TagUtil.getOrAddCloudId(svc, CloudIdConstants.CLOUD_ID_FUNCTION));
    }

    JSONArray networks = new JSONArray();
    networkIds.forEach(s -> networks.put(s));
    o.put("networks", networks);
    returnedService = true;
    return o;
  }
  catch (Exception e)
  {
    throw new LocalizableRuntimeException("modelDiscovery", "modelDiscovery.exportPolicy.nextError", new Object[] {e.toString()}, e);
  }
}


///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
private static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");

private BModelDiscoveryService modelDiscoveryService;
private ZipFile zipFile;
private Enumeration<? extends ZipEntry> modelResults;
private List<String> networkIds;
private boolean returnedService;
}
