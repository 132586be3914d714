package com.tridium.cloudLink.model;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Relation;

/**
 * Exports all entities tagged with a cloud id and all histories that have a telemetry id.
 */
@NiagaraType
@NiagaraProperty(
  name = "scope",
  type = "BOrd",
  defaultValue = "BOrd.make(\"station:|slot:/\")",
  flags = 5
)
public class BCloudIdExportPolicy
  extends BModelExportPolicy
{
  /**
   * The starting ORD for the model components.
   */
  @Generated
  public static final Property scope = newProperty(5, BOrd.make("station:|slot:/"), null);

  /**
   * The starting ORD for the model components.
   */
  @Generated
  public BOrd getScope() { return (BOrd) get(scope); }

  /**
   * The starting ORD for the model components.
   */
  @Generated
  public void setScope(BOrd v) { set(scope, v, null); }

  //region Type
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudIdExportPolicy.class);
  //endregion Type

  /*
  Cursor Iteration Methods
 */

  @Override
  protected void initialize()
  {
    BOrd queryOrd = BOrd.make("neql:nc:cloudId and not nc:excluded");

    BQueryResult result = (BQueryResult) queryOrd.get(getScope().get(Sys.getStation()));

    cursor = result.cursor();
    cursorDone = false;

    BHistoryDatabase histDb = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
    historyIterator = Arrays.stream(histDb.getHistories()).iterator();
    BModelChannel channel = getChannel();
    if (channel != null)
    {
      manager = channel.getConnectionService().map(BCloudConnectionService::getCloudIdManager).orElse(null);
    }
  }

  @Override
  protected void cleanup()
  {
    if (cursor != null)
    {
      cursor.close();
      cursor = null;
    }
    hasNext = false;
  }

  @Override
  public Predicate<BComponent> getComponentTypeIncludedInModel()
  {
    return component -> TagUtil.getCloudId(component).isPresent();
  }

  @Override
  public Predicate<Relation> getRelationTypeIncludeInModel()
  {
    return relation -> relation.getEndpoint().tags().contains(CloudLinkConstants.CLOUD_ID);
  }

  @Override
  public boolean hasNext()
  {
    hasNext = false;

    if (!cursorDone)
    {
      try
      {
        if (cursor.next())
        {
          // we have another entity from the Cursor (it may not be a component)
          BIEntity nextEntity = (BIEntity) cursor.get();
          hasNext = true;
          next = nextEntity;
        }
        else
        {
          cursorDone = true;
          hasNextHistory();
        }
      }
      catch (CursorException e)
      {
        cursorDone = true;
        hasNextHistory();
      }
    }
    else
    {
      hasNextHistory();
    }
    return hasNext;
  }

  @Override
  public Object next()
  {
    if (!hasNext)
    {
      throw new NoSuchElementException("No more elements are available or you did not first call hasNext().");
    }
    return next;
  }

  private void hasNextHistory()
  {
    if (manager == null)
    {
      return;
    }

    while (historyIterator.hasNext())
    {
      BIHistory nextHistory = historyIterator.next();

      if (!manager.getTelemetryId(nextHistory.getId()).isPresent())
      {
        continue;
      }

      BOrdList ordList = nextHistory.getConfig().getSource();
      if (!ordList.isNull())
      {
        // the last ord in the source list points at the history's source object
        BOrd source = ordList.get(ordList.size() - 1);

        try
        {
          BObject sourceObj = source.get();
          if (BComponentIdentityWorker.sourceMatch(sourceObj, nextHistory.getId()))
          {
            if (sourceObj instanceof BIEntity &&
                CloudLinkTagUtil.entityExcludedFromModel.test((BIEntity) sourceObj))

            {
              continue;
            }
          }
        }
        catch (NullOrdException | UnresolvedException | UnknownSchemeException | SyntaxException | InvalidOrdBaseException ignored)
        {
        }
      }

      hasNext = true;
      next = nextHistory.getConfig();

      break;
    }
  }

  /*
  Fields
   */

  protected Cursor<BIEntity> cursor;
  protected boolean cursorDone;
  Iterator<BIHistory> historyIterator;
  protected boolean hasNext;
  protected BIEntity next;
  protected BCloudIdManager manager;
}
