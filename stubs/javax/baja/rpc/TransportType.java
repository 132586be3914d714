// Stand-in for the Niagara framework's javax.baja.rpc.TransportType: holds only what cloudLink calls.
package javax.baja.rpc;

/** The transports of RPC calls. */
public enum TransportType
{
  box
}
