// Stand-in for the Niagara framework's javax.baja.sys.BInterface: holds only what cloudLink calls.
package javax.baja.sys;

public interface BInterface extends BIObject
{
}
