package com.tridium.cloudLink.points;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This policy implementation exports control points by linking their out slots into this component
 * and sending the changed values in batches.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "executionTime",
    type = "BTimeTrigger",
    flags = 4,
    override = true,
    defaultValue = "new BTimeTrigger(BManualTriggerMode.DEFAULT)"),
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    override = true,
    defaultValue = "false"),
  @NiagaraProperty(
    name = "covBatchDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(1000)", // one second
    facets = {
      @Facet(name = "BFacets.MIN", value = "BRelTime.make(250)"),
      @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "true")
    }
  )
})
@NiagaraAction(name = "sendBatchCovValues",
  returnType = "BCompletableFutureWrapper",
  flags = 4)
public class BPointCovExportPolicy
  extends BPointExportPolicy
{
  //region Property "executionTime"

  /**
   * Slot for the {@code executionTime} property.
   */
  @Generated
  public static final Property executionTime = newProperty(4, new BTimeTrigger(BManualTriggerMode.DEFAULT), null);

  //endregion Property "executionTime"

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   */
  @Generated
  public static final Property enabled = newProperty(0, false, null);

  //endregion Property "enabled"

  //region Property "covBatchDelay"
  
  /**
   * Slot for the {@code covBatchDelay} property.
   * @see #getCovBatchDelay
   * @see #setCovBatchDelay
   */
  @Generated
  public static final Property covBatchDelay = newProperty(0, BRelTime.make(1000), BFacets.make(BFacets.make(BFacets.MIN, BRelTime.make(250)), BFacets.make(BFacets.SHOW_MILLISECONDS, true)));
  
  /**
   * Get the {@code covBatchDelay} property.
   * @see #covBatchDelay
   */
  @Generated
  public BRelTime getCovBatchDelay() { return (BRelTime)get(covBatchDelay); }
  
  /**
   * Set the {@code covBatchDelay} property.
   * @see #covBatchDelay
   */
  @Generated
  public void setCovBatchDelay(BRelTime v) { set(covBatchDelay, v, null); }
  
  //endregion Property "covBatchDelay"
  
  //region Action "sendBatchCovValues"
  
  /**
   * Slot for the {@code sendBatchCovValues} action.
   * @see #sendBatchCovValues()
   */
  @Generated
  public static final Action sendBatchCovValues = newAction(4, null);
  
  /**
   * Invoke the {@code sendBatchCovValues} action.
   * @see #sendBatchCovValues
   */
  @Generated
  public BCompletableFutureWrapper sendBatchCovValues() { return (BCompletableFutureWrapper)invoke(sendBatchCovValues, null, null); }
  
  //endregion Action "sendBatchCovValues"
  
  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BPointCovExportPolicy.class);

  //endregion Type

  protected Clock.Ticket covSendTicket;

  @Override 
  public void stationStarted() throws Exception
  {
    super.stationStarted();

    if (getEnabled())
    {
      updateSubscriptions();
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning())
    {
      return;
    }

    if (property == customPointQueries && getEnabled())
    {
      updateSubscriptions();
    }

    if (property == enabled || property == BAbstractDescriptor.enabled)
    {
      if (getEnabled())
      {
        updateSubscriptions();
      }
      else
      {
        // Temporarily clear the query ords so updateSubscriptions() removes the point properties, then restore them.
        BOrdList queries = getCustomPointQueries();
        setCustomPointQueries(BOrdList.NULL);
        updateSubscriptions();
        setCustomPointQueries(queries);
      }
    }

    if (property.isDynamic())
    {
      // queue the changed point value and schedule a batched send
      covBatchLock.lock();

      try
      {
        if (covSendTicket == null)
        {
          covSendTicket = Clock.schedule(this, getCovBatchDelay(), sendBatchCovValues, null);
        }

        CovRecord record = new CovRecord(SlotPath.unescape(property.getName()), BAbsTime.now(), (BStatusValue)get(property));

        if (!records.contains(record))
        {
          records.add(record);
        }
      }
      finally
      {
        covBatchLock.unlock();
      }
    }
  }

  public BCompletableFutureWrapper doSendBatchCovValues()
  {
    setLastAttempt(Clock.time());
    executeInProgress();

    covBatchLock.lock();

    CovRecord[] recordArray;

    try
    {
      recordArray = records.toArray(EMPTY_COV_RECORD_ARRAY);
      records.clear();

      if ((covSendTicket != null) && (!covSendTicket.isExpired()))
      {
        covSendTicket.cancel();
      }

      covSendTicket = null;
    }
    finally
    {
      covBatchLock.unlock();
    }

    BPointsChannel channel = getChannel();

    if (channel == null)
    {
      log.warning("Point COV export policy unable to find points channel, aborting");
      CompletableFuture<Void> rv = new CompletableFuture<>();
      rv.completeExceptionally(new Exception("Point COV export policy unable to find points channel"));
      return BCompletableFutureWrapper.make(rv);
    }

    CompletableFuture<Void> rv;

    try
    {
      rv = CompletableFuture.allOf(channel.sendPoints(recordArray).toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Unable to send COV update", log.isLoggable(Level.FINE) ? ex : null);
      rv = new CompletableFuture<>();
      rv.completeExceptionally(ex);
    }

    rv.whenComplete((result, error) ->
    {
      if (error != null)
      {
        executeFail(error.getMessage());
      }
      else
      {
        executeOk();
      }
    });

    return BCompletableFutureWrapper.make(rv);
  }

  /**
   * Add a property and a link for every queried control point that has a cloud id, and remove the properties of
   * points that are no longer found.
   */
  private void updateSubscriptions()
  {
    queryIndex = 0; // reset index

    Property[] properties = getDynamicPropertiesArray();
    Set<String> validIds = new HashSet<>();

    while(hasNext())
    {
      BIObject obj = next();

      String id = TagUtil.getCloudIdString(obj).orElse(null);
      if (id == null)
      {
        log.info("Point COV export policy skipping point without cloud id ["
          + ((obj instanceof BINavNode) ? ((BINavNode)obj).getNavOrd().toString() : "") + ']');
        continue;
      }

      if (!(obj instanceof BControlPoint))
      {
        log.info("Point COV export policy skipping non control point with id [" + id + ']');
        continue;
      }

      BControlPoint controlPoint = (BControlPoint) obj;
      id = SlotPath.escape(id);

      Property property = getProperty(id);

      if (property != null)
      {
        validIds.add(id);

        BLink[] links = getLinks(property);
        if (Arrays.stream(links).anyMatch(l -> l.getSourceComponent() == controlPoint))
        {
          continue; // property and subscriptions already added
        }

        log.info("Point COV export policy found 2 points with same cloud id[" + SlotPath.unescape(id) + "], skipping second point.");
        continue;
      }

      add(id, controlPoint.getOutStatusValue().newCopy(), 6);

      //Create subscription by linking the point's out slot to the property
      BLink covLink = new BLink(controlPoint.getHandleOrd(), "out", id, true);
      add(id + "Link", covLink, 6);
    }

    // delete invalid properties
    Arrays.stream(properties)
      .filter(p -> p.isDynamic()
           && !p.getType().is(BLink.TYPE)
           && ((p.getDefaultFlags() & 2) != 0)
           && !validIds.contains(p.getName()))
      .forEach(p -> remove(p));
  }

  protected final List<CovRecord> records = new ArrayList<>();
  protected final ReentrantLock covBatchLock = new ReentrantLock();

  private static final CovRecord[] EMPTY_COV_RECORD_ARRAY = new CovRecord[0];
}
