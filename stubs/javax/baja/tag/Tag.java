// Stand-in for the Niagara framework's javax.baja.tag.Tag: holds only what cloudLink calls.
package javax.baja.tag;

import java.util.Objects;
import javax.baja.data.BIDataValue;

/** A named value on an entity. */
public final class Tag
{
  public Tag(Id id, BIDataValue value)
  {
    this.id = Objects.requireNonNull(id, "id");
    this.value = Objects.requireNonNull(value, "value");
  }

  public Id getId() { return id; }
  public BIDataValue getValue() { return value; }

  @Override public boolean equals(Object o) { return o instanceof Tag && ((Tag) o).id.equals(id) && ((Tag) o).value.equals(value); }
  @Override public int hashCode() { return Objects.hash(id, value); }
  @Override public String toString() { return id + "=" + value; }

  private final Id id;
  private final BIDataValue value;
}
