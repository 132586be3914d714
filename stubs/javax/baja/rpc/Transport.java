// Stand-in for the Niagara framework's javax.baja.rpc.Transport: holds only what cloudLink calls.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A transport an RPC method is offered on. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Transport
{
  TransportType type();
}
