package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.util.CompUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.driver.util.BAbstractDescriptor;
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
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Cursor;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.util.BTypeSpec;

/**
 * BComponentExportPolicy controls which components are exported.  The {@link #scope} property identifies the scope of
 * the components to be walked, and the component type properties narrow which component types are exported.
 * <p>
 * Histories are exported too, unless their source component is excluded from the model.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "scope",
    type = "BOrd",
    defaultValue = "BOrd.make(\"station:|slot:/\")",
    flags = 5
  ),
  @NiagaraProperty(
    name = "componentTypes",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 5
  ),
  @NiagaraProperty(
    name = "excludedComponentTypes",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 5
  )
})
public class BComponentExportPolicy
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

  /**
   * An empty vector meaning that all component types are to be included.
   */
  @Generated
  public static final Property componentTypes = newProperty(5, new BVector(), null);

  /**
   * An empty vector meaning that all component types are to be included.
   */
  @Generated
  public BVector getComponentTypes() { return (BVector) get(componentTypes); }

  /**
   * An empty vector meaning that all component types are to be included.
   */
  @Generated
  public void setComponentTypes(BVector v) { set(componentTypes, v, null); }

  /**
   * An empty vector meaning that no component types are to be excluded.
   */
  @Generated
  public static final Property excludedComponentTypes = newProperty(5, new BVector(), null);

  /**
   * An empty vector meaning that no component types are to be excluded.
   */
  @Generated
  public BVector getExcludedComponentTypes() { return (BVector) get(excludedComponentTypes); }

  /**
   * An empty vector meaning that no component types are to be excluded.
   */
  @Generated
  public void setExcludedComponentTypes(BVector v) { set(excludedComponentTypes, v, null); }

  //region Type
  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BComponentExportPolicy.class);
  //endregion Type

  @Override
  public void started()
    throws Exception
  {
    super.started();

    BModelChannel channel = getChannel();
    if (channel != null)
    {
      channel.getConnectionService().ifPresent(ccs -> linkTo(ccs.getCloudIdManager(), BCloudIdManager.newCloudIdsAssigned, BAbstractDescriptor.execute));
    }
  }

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

    componentTypeIncludedInModel = makeComponentPredicate();
    relationTypeIncludeInModel = makeRelationPredicate(componentTypeIncludedInModel);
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
    componentTypeIncludedInModel = null;
    relationTypeIncludeInModel = null;
  }

  @Override
  public boolean hasNext()
  {
    hasNext = false;

    if (!cursorDone)
    {
      try
      {
        while (cursor.next())
        {
          // we have another entity from the Cursor (it may not be a component)
          BIEntity nextEntity = (BIEntity) cursor.get();
          if (!(nextEntity instanceof BComponent))
          {
            numExcluded++;
            log.finest(() -> "Excluding (not a component) --> " + nextEntity.getType().toString());
            continue;
          }

          BComponent nextComponent = (BComponent) nextEntity;

          if (!componentTypeIncludedInModel.test(nextComponent))
          {
            numExcluded++;
            log.finest(() -> "Excluding --> " + nextComponent.toDebugString());
            continue;
          }

          numIncluded++;
          hasNext = true;
          next = nextComponent;
          log.finest(() -> "Including --> " + next.toDebugString());
          break;
        }

        if (!hasNext)
        {
          cursorDone = true;
          hasNextHistory();
        }
      }
      catch (CursorException e)
      {
        hasNext = false;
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

  private void hasNextHistory()
  {
    while (historyIterator.hasNext())
    {
      BIHistory nextHistory = historyIterator.next();

      BOrdList ordList = nextHistory.getConfig().getSource();
      if (!ordList.isNull())
      {
        // the last ord in the source list points at the history's source object
        BOrd source = ordList.get(ordList.size() - 1);

        try
        {
          BObject sourceObj = source.get();
          if (sourceObj instanceof BComponent)
          {
            if (BComponentIdentityWorker.sourceMatch(sourceObj, nextHistory.getId()))
            {
              BComponent sourceComponent = (BComponent) sourceObj;
              if (!componentTypeIncludedInModel.test(sourceComponent)
              || CloudLinkTagUtil.entityExcludedFromModel.test(sourceComponent))
              {
                numExcluded++;
                log.finest(() -> "Excluding history --> " + nextHistory.getId());
                continue;
              }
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

  @Override
  public BComponent next()
  {
    if (!hasNext)
    {
      throw new NoSuchElementException("No more elements are available or you did not first call hasNext().");
    }

    return next;
  }

  protected Predicate<BComponent> makeComponentPredicate()
  {
    BVector includedTypesVector = getComponentTypes();
    BVector excludedTypesVector = getExcludedComponentTypes();

    if (includedTypesVector.getSlotCount() == 0 && excludedTypesVector.getSlotCount() == 0)
    {
      return c -> true;
    }

    List<Type> includedComponentTypes = Arrays.stream(CompUtil.getDescendants(includedTypesVector, BTypeSpec.class))
      .map(typeSpec -> typeSpec.getResolvedType())
      .collect(Collectors.toList());

    List<Type> excludedComponentTypes = Arrays.stream(CompUtil.getDescendants(excludedTypesVector, BTypeSpec.class))
      .map(typeSpec -> typeSpec.getResolvedType())
      .collect(Collectors.toList());

    return component -> {
      Type componentType = component.getType();
      return (includedComponentTypes.isEmpty() ||
              includedComponentTypes.stream().anyMatch(includedType -> componentType.is(includedType))) &&
             excludedComponentTypes.stream().noneMatch(excludedType -> componentType.is(excludedType));
    };
  }

  protected Predicate<Relation> makeRelationPredicate(Predicate<BComponent> componentTypeIncludedInModel)
  {
    return r -> {
      Entity entity = r.getEndpoint();
      if (entity instanceof BComponent)
      {
        return componentTypeIncludedInModel.test(((BComponent) entity).asComponent());
      }
      return false;
    };
  }

  @Override
  public Predicate<BComponent> getComponentTypeIncludedInModel()
  {
    return componentTypeIncludedInModel;
  }

  @Override
  public Predicate<Relation> getRelationTypeIncludeInModel()
  {
    return relationTypeIncludeInModel;
  }

  /*
  Fields
   */

  private static final Logger log = Logger.getLogger("cloudLink.model.exportPolicy");

  protected Cursor<BIEntity> cursor;
  protected boolean cursorDone;
  Iterator<BIHistory> historyIterator;
  protected int numExcluded;
  protected int numIncluded;
  protected boolean hasNext;
  protected BComponent next;

  protected Predicate<BComponent> componentTypeIncludedInModel;
  protected Predicate<Relation> relationTypeIncludeInModel;
}
