// Stand-in for the Niagara framework's javax.baja.sys.BIObject: holds only what cloudLink calls.
package javax.baja.sys;

public interface BIObject
{
  Type getType();

  default <T> T as(Class<T> cls) { return cls.cast(this); }
}
