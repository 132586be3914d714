// Stand-in for the Niagara framework's javax.baja.category.BICategorizable: holds only what cloudLink calls.
package javax.baja.category;

import javax.baja.sys.BInterface;

/** An object that is in categories: its own mask, and the applied one (its own, else inherited). */
public interface BICategorizable extends BInterface
{
  BCategoryMask getCategoryMask();
  BCategoryMask getAppliedCategoryMask();
}
