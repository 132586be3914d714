// Stand-in for the Niagara framework's javax.baja.util.IFuture: holds only what cloudLink calls.
package javax.baja.util;

public interface IFuture
{
  boolean isComplete();
}
