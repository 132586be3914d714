/*
 * An unchecked exception whose constructors each pass their arguments straight to the matching
 * RuntimeException constructor, so callers need not declare it.
 */
package com.tridium.cloudLink.tag;

public class CloudIdException
  extends RuntimeException
{

  private static final long serialVersionUID = -5389788982138631437L;

  public CloudIdException() {}

  //region Constructor Overloads

  public CloudIdException(final String s)
  {
    super(s);
  }

  public CloudIdException(final String s, final Throwable throwable)
  {
    super(s, throwable);
  }

  public CloudIdException(final Throwable throwable)
  {
    super(throwable);
  }

  /**
   * The two booleans go to RuntimeException as enableSuppression and writableStackTrace, in that
   * order.
   */
  public CloudIdException(final String s, final Throwable throwable, final boolean b, final boolean b1)
  {
    super(s, throwable, b, b1);
  }
  
  //endregion
}
