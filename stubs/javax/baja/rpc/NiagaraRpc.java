// Stand-in for the Niagara framework's javax.baja.rpc.NiagaraRpc: holds only what cloudLink calls.
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that remote clients may call, with the permissions it needs and the transports it is offered on. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  String permissions();
  boolean isSecure();
  Transport[] transports();
}
