// Stand-in for the Niagara framework's javax.baja.sync.Transaction: holds only what cloudLink calls.
package javax.baja.sync;

import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * A set of changes to a component made under one context. In a station the changes made with the
 * transaction's context take effect as they are made; end closes the transaction.
 */
public final class Transaction extends BasicContext
{
  public static Context start(BComponent component, Context cx) { return new Transaction(component, cx); }

  /** Closes the transaction; one that was not started on the component cannot be ended on it. */
  public static void end(BComponent component, Context txn) throws Exception
  {
    if (!(txn instanceof Transaction) || ((Transaction) txn).component != component)
      throw new IllegalStateException("No transaction started on " + component);
  }

  private Transaction(BComponent component, Context cx)
  {
    super(cx);
    this.component = component;
  }

  private final BComponent component;
}
