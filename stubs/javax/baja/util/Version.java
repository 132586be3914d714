// Stand-in for the Niagara framework's javax.baja.util.Version: holds only what cloudLink calls.
package javax.baja.util;

import java.util.Arrays;

/** A dotted version number such as 4.14.0. */
public final class Version implements Comparable<Version>
{
  public static final Version NULL = new Version("0");

  public Version(String s)
  {
    if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("Empty version");
    String[] parts = s.trim().split("\\.");
    parts_ = new int[parts.length];
    for (int i = 0; i < parts.length; ++i)
    {
      try { parts_[i] = Integer.parseInt(parts[i]); }
      catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid version: " + s); }
    }
  }

  public int major() { return parts_.length > 0 ? parts_[0] : 0; }
  public int minor() { return parts_.length > 1 ? parts_[1] : 0; }
  public int build() { return parts_.length > 2 ? parts_[2] : 0; }

  @Override
  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts_.length, o.parts_.length); ++i)
    {
      int a = i < parts_.length ? parts_[i] : 0, b = i < o.parts_.length ? o.parts_[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  @Override public boolean equals(Object o) { return o instanceof Version && compareTo((Version) o) == 0; }
  @Override public int hashCode() { return Arrays.hashCode(parts_); }
  @Override public String toString() { return String.join(".", Arrays.stream(parts_).mapToObj(String::valueOf).toArray(String[]::new)); }

  private final int[] parts_;
}
