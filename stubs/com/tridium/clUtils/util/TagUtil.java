// Stand-in for the Niagara framework's com.tridium.clUtils.util.TagUtil: holds only what cloudLink calls.
package com.tridium.clUtils.util;

import com.tridium.sys.tag.ComponentTags;
import java.util.Optional;
import java.util.function.Function;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

/** Reads and writes the tags of entities, the cloud id (nc:cloudId) among them. */
public final class TagUtil
{
  /** The entity's nc:cloudId tag value; empty when it is missing or empty, or for objects that are not entities. */
  public static Optional<BIDataValue> getCloudId(BIObject object)
  {
    return getTag(object, CloudIdConstants.CLOUD_ID).filter(v -> !v.toString().isEmpty());
  }

  public static Optional<String> getCloudIdString(BIObject object)
  {
    return getCloudId(object).map(Object::toString);
  }

  public static boolean hasCloudId(BIObject object)
  {
    return getCloudIdString(object).isPresent();
  }

  /** Gives the component the cloud id as its direct nc:cloudId tag, replacing an earlier one. */
  public static boolean addCloudId(BComponent component, String cloudId)
  {
    ComponentTags tags = new ComponentTags(component);
    Tag tag = new Tag(CloudIdConstants.CLOUD_ID, BString.make(cloudId));
    return tags.add(tag, CLOUD_ID_FLAGS) || tags.set(tag);
  }

  /** The component's cloud id; when it has none, one made by the function is added first. */
  public static String getOrAddCloudId(BComponent component, Function<? super BComponent, String> makeId)
  {
    Optional<String> id = getCloudIdString(component);
    if (id.isPresent()) return id.get();
    String cloudId = makeId.apply(component);
    addCloudId(component, cloudId);
    return cloudId;
  }

  /** The value of the entity's tag, direct or implied; empty for objects that are not entities. */
  public static Optional<BIDataValue> getTag(BIObject object, Id id)
  {
    return object instanceof Entity ? ((Entity) object).tags().get(id) : Optional.empty();
  }

  public static boolean hasTag(BIObject object, Id id)
  {
    return getTag(object, id).isPresent();
  }

  /** Adds a direct tag with the slot flags; false when the component already has that direct tag. */
  public static boolean addTag(BComponent component, Id id, BIDataValue value, int flags)
  {
    return new ComponentTags(component).add(new Tag(id, value), flags);
  }

  /** Removes the entity's direct tag; false when it has none. */
  public static boolean deleteTag(Entity entity, Id id)
  {
    return entity.tags().remove(id);
  }

  /** A cloud id is read-only, and a copy of the component does not take it along. */
  private static final int CLOUD_ID_FLAGS = Flags.READONLY | Flags.REMOVE_ON_CLONE;

  private TagUtil() {}
}
