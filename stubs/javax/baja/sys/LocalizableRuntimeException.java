// Stand-in for the Niagara framework's javax.baja.sys.LocalizableRuntimeException: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException extends RuntimeException
{
  public LocalizableRuntimeException(String lexModule, String lexKey, Object[] args)
  {
    super(Lexicon.make(lexModule).getText(lexKey, args));
  }

  public LocalizableRuntimeException(String lexModule, String lexKey)
  {
    this(lexModule, lexKey, (Object[]) null);
  }

  public LocalizableRuntimeException(String lexModule, String lexKey, Object[] args, Throwable cause)
  {
    super(Lexicon.make(lexModule).getText(lexKey, args), cause);
  }

  public LocalizableRuntimeException(String msg) { super(msg); }
}
