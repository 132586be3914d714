// Stand-in for the Niagara framework's com.tridium.nre.security.SecretChars: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.util.Arrays;

/** A secret held as characters; close() wipes them. */
public final class SecretChars implements AutoCloseable
{
  /** Holds the given characters, or a copy of them when copy is true. */
  public SecretChars(char[] chars, boolean copy)
  {
    this.chars = chars == null ? new char[0] : copy ? chars.clone() : chars;
  }

  public char[] get()
  {
    if (closed) throw new IllegalStateException("SecretChars closed");
    return chars;
  }

  @Override
  public void close()
  {
    Arrays.fill(chars, '\0');
    closed = true;
  }

  private final char[] chars;
  private volatile boolean closed;
}
