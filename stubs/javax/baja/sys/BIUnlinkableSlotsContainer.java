// Stand-in for the Niagara framework's javax.baja.sys.BIUnlinkableSlotsContainer: holds only what cloudLink calls.
package javax.baja.sys;

/** A component whose slots may not be linked to. */
public interface BIUnlinkableSlotsContainer extends BInterface
{
  java.util.Set<Slot> getUnlinkableTargetSlots(Context cx);
}
