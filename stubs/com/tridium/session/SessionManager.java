// Stand-in for the Niagara framework's com.tridium.session.SessionManager: holds only what cloudLink calls.
package com.tridium.session;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The station's sessions by id, and the making of session ids. */
public final class SessionManager
{
  /** A new random id of the given length (letters and digits). */
  public static String generateSessionId(Class<?> sessionClass, int length)
  {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
    return sb.toString();
  }

  public static void addSession(NiagaraSession session) { sessions.put(session.getId(), session); }
  public static void removeSession(NiagaraSession session) { sessions.remove(session.getId(), session); }

  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom random = new SecureRandom();
  private static final Map<String, NiagaraSession> sessions = new ConcurrentHashMap<>();

  private SessionManager() {}
}
