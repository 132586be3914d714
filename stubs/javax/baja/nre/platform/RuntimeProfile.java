// Stand-in for the Niagara framework's javax.baja.nre.platform.RuntimeProfile: holds only what cloudLink calls.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt, ux, wb, se, doc
}
