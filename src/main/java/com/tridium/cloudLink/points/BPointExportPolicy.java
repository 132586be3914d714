package com.tridium.cloudLink.points;

import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.util.ThrowableUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.collection.BITable;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BIQueryHandler;
import javax.baja.query.BQueryResult;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "executionTime",
    type = "BTimeTrigger",
    override = true,
    defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)))"
  ),
  @NiagaraProperty(
    name = "customPointQueries",
    type = "BOrdList",
    defaultValue = "BOrdList.NULL",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
  ),
  @NiagaraProperty(
    name = "alarmOnFailure",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  )
})
@NiagaraAction(
  name = "ackAlarm",
  parameterType = "BAlarmRecord",
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean",
  flags = 4
)
public class BPointExportPolicy
  extends BAbstractDescriptor
  implements BIAlarmSource, Iterator<BIObject>
{
  //region Property "executionTime"
  
  /**
   * Slot for the {@code executionTime} property.
   * @see #doExecute
   */
  @Generated
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null);
  //endregion Property "executionTime"
  
  //region Property "customPointQueries"
  
  /**
   * Slot for the {@code customPointQueries} property.
   * @see #getCustomPointQueries
   * @see #setCustomPointQueries
   */
  @Generated
  public static final Property customPointQueries = newProperty(0, BOrdList.NULL, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));
  
  /**
   * Get the {@code customPointQueries} property.
   * @see #customPointQueries
   */
  @Generated
  public BOrdList getCustomPointQueries() { return (BOrdList)get(customPointQueries); }
  
  /**
   * Set the {@code customPointQueries} property.
   * @see #customPointQueries
   */
  @Generated
  public void setCustomPointQueries(BOrdList v) { set(customPointQueries, v, null); }
  
  //endregion Property "customPointQueries"
  
  //region Property "alarmOnFailure"
  
  /**
   * Slot for the {@code alarmOnFailure} property.
   * @see #getAlarmOnFailure
   * @see #setAlarmOnFailure
   */
  @Generated
  public static final Property alarmOnFailure = newProperty(0, true, null);
  
  /**
   * Get the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @Generated
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  
  /**
   * Set the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @Generated
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }
  
  //endregion Property "alarmOnFailure"
  
  //region Property "alarmSourceInfo"
  
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  @Generated
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @Generated
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @Generated
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  
  //endregion Property "alarmSourceInfo"
  
  //region Action "ackAlarm"
  
  /**
   * Slot for the {@code ackAlarm} action.
   * @see #ackAlarm(BAlarmRecord ackRequest)
   */
  @Generated
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code ackAlarm} action.
   * @see #ackAlarm
   */
  @Generated
  public BBoolean ackAlarm(BAlarmRecord ackRequest) { return (BBoolean)invoke(ackAlarm, ackRequest, null); }
  
  //endregion Action "ackAlarm"
  
  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BPointExportPolicy.class);

  //endregion Type

  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BPointExportPolicyContainer;
  }

  @Override
  public void started()
  {
    //create alarmSupport with the configured alarm source info
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
  }

  @Override
  public final BCategoryMask getCategoryMask()
  {
    return (getParent() == null) ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
  }

  @Override
  public final BCategoryMask getAppliedCategoryMask()
  {
    return (getParent() == null) ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
  }
  
  public void updateStatus() 
  {
    int newStatus = getStatus().getBits();

    // disabled status update
    BPointsChannel channel = getChannel();

    if (getEnabled() && (channel == null || !channel.getStatus().isDisabled()))
      newStatus &= ~1;
    else
      newStatus |= 1;

    // fault status update
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
      newStatus |= 2;
    else
      newStatus &= ~2;

    // no point update if there's no change to status 
    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }

  public static BPointExportPolicy make(String... queries)
  {
    BPointExportPolicy policy = new BPointExportPolicy();
    BOrdList queryList = policy.getCustomPointQueries();

    for (String query : queries)
    {
      queryList = BOrdList.add(queryList, BOrd.make(query));
    }

    policy.setCustomPointQueries(queryList);
    policy.setEnabled(false);

    return policy;
  }

  public void doExecute()
  {
    try
    {
      if (!isRunning())
      {
        return;
      }

      executeInProgress();
      BIQueryHandler.validateQueryOrds(getCustomPointQueries());
      queryIndex = 0; // reset index

      BPointsChannel channel = getChannel();
      if (channel != null)
      {
        channel.sendPoints(this);
        executeOk();
      }
      else
      {
        log.info("unable to export points: point channel not found");
        executeFail("Point channel not found");
      }

    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "unable to export points: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      executeFail(ThrowableUtil.dumpToString(ex, 1));
    }
  }

  /**
   * Ack current alarm
   */
  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));

    if (alarmAck.getBoolean())
    {
      // clear the unacked alarm bit
      setStatus(BStatus.make(getStatus(), 128, false));
    }

    return alarmAck;
  }

  /**
   * Enqueue action invocations in the container's async work queue
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    ((BPointExportPolicyContainer) getParent().as(BPointExportPolicyContainer.class))
      .getAsyncWorkQueue()
      .enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

  /**
   * Call this when the Execution succeeds
   */
  @Override
  public void executeOk()
  {
    setFaultCause("");
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);

    // clear alarm status
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), 8, false));
    }

    updateStatus();
  }

  /**
   * Call this when the Execution fails.
   * It sets the lastFailure property and, if alarmOnFailure is set, generates an offnormal alarm
   * if the status is not already in alarm.
   */
  @Override
  public final void executeFail(String reason)
  {
    if (reason == null)
    {
      reason = "";
    }

    setLastFailure(Clock.time());
    setFaultCause(reason);
    setState(BDescriptorState.idle);

    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);

      int newStatus = getStatus().getBits();
      newStatus |= 8; // alarm

      if (ackRequired)
      {
        newStatus |= 0x80; // unacked alarm
      }

      setStatus(BStatus.make(newStatus));
    }

    updateStatus();
  }

  protected BPointsChannel getChannel()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BPointsChannel))
    {
      parent = parent.getParent();
    }

    return (BPointsChannel) parent;
  }

  @Override
  public boolean hasNext()
  {
    if (resultIterator == null && !getNextIterator())
    {
      return false;
    }

    if (!resultIterator.hasNext())
    {
      if(getNextIterator())
      {
        return hasNext();
      }

      return false;
    }

    return true;
  }

  @Override
  public BIObject next()
  {
    return resultIterator.next();
  }

  private boolean getNextIterator()
  {
    BOrdList queries = getCustomPointQueries();
    if (queryIndex >= queries.size())
    {
      return false;
    }

    BOrd queryOrd = queries.get(queryIndex++);
    BOrd ord = BOrd.make(BOrd.make("local:|station:|slot:/"), queryOrd);
    BObject queryResult = ord.get();
    if (queryResult == null)
    {
      // try the next query, queryIndex has been incremented
      return getNextIterator();
    }

    if (queryResult.getType().is(BQueryResult.TYPE))
    {
      resultIterator = (((BQueryResult) queryResult).cursor()).iterator(); // get the iterator
    }
    else if (queryResult.getType().is(BITable.TYPE))
    {
      resultIterator = (((BITable)queryResult).cursor()).iterator(); // get the iterator
    }
    else
    {
      resultIterator = new Iterator<BIObject>()
      {
        @Override
        public boolean hasNext()
        {
          return nextFlag;
        }

        @Override
        public BIObject next()
        {
          if (nextFlag)
          {
            nextFlag = false;
            return queryResult;
          }
          
          throw new NoSuchElementException();
        }
        
        private boolean nextFlag = true;
      };
    }

    return true;
  }

  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal((Context) null);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process normal alarm: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    boolean ackRequired = false;
    
    try
    {
      ackRequired = support.isAckRequired(BSourceState.offnormal);

      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText", "");
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));
      support.newOffnormalAlarm(alarmData);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process off normal alarm: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
    
    return ackRequired;
  }

  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      return support.ackAlarm(ackRequest);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process alarm ack: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      return false;
    }
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    try
    {
      out.startProps("BPointExportPolicy");
      if (getCustomPointQueries().size() > 0)
      {
        out.trTitle("Custom point queries with count", 2);
        for (BOrd bOrd : getCustomPointQueries())
        {
          out.prop(bOrd, (int) getQueryResultCount(bOrd));
        }
      }
    }
    finally
    {
      out.endProps();
    }

    super.spy(out);
  }

  private long getQueryResultCount(BOrd bOrd)
  {
    long count = 0L;
    
    try
    {
      BObject queryResult = bOrd.get();

      if (queryResult.getType().is(BQueryResult.TYPE))
      {
        count = ((BQueryResult) queryResult).stream().count();
      }
      else if (queryResult.getType().is(BITable.TYPE))
      {
        count = (((BITable) queryResult).cursor()).stream().count();
      }
      else if (queryResult.isComponent())
      {
        count += 1L;
      }
    }
    catch (BajaRuntimeException ex)
    {
      log.log(Level.WARNING, String.format("Error while resolving query: %s, %s", bOrd, ex.getMessage()),
        log.isLoggable(Level.FINE) ? ex : null);
    }
    
    return count;
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:points.export.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLink:points.export.success)%"));
    return asi;
  }

  protected static final Logger log = Logger.getLogger("cloudLink.channel.point");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected int queryIndex;
  private Iterator<? extends BIObject> resultIterator;
 
  private AlarmSupport alarmSupport;

}
