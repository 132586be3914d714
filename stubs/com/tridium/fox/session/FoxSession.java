// Stand-in for the Niagara framework's com.tridium.fox.session.FoxSession: holds only what cloudLink calls.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.baja.security.AuthenticationRealm;

/**
 * One end of a fox session. Tuning messages sent on one end are received, by name, on the peer
 * end it is connected to; receiving waits up to TUNING_TIMEOUT_MILLIS.
 */
public class FoxSession implements AuthenticationRealm
{
  public static final long TUNING_TIMEOUT_MILLIS = 30_000;

  public FoxSession(BFoxClientConnection conn) { this.conn = conn; }

  /** Joins two session ends. */
  public static void connect(FoxSession a, FoxSession b)
  {
    a.peer = b;
    b.peer = a;
  }

  public BFoxClientConnection conn() { return conn; }

  public void setState(String state) { this.state = state; }

  public void sendTuning(String name, FoxMessage msg) throws FoxAuthenticationException
  {
    if (peer == null) throw new FoxAuthenticationException("Session not connected", this);
    peer.inbox(name).add(msg);
  }

  public FoxMessage receiveTuning(String name) throws Exception
  {
    FoxMessage msg = inbox(name).poll(TUNING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    if (msg == null) throw new FoxAuthenticationException("No " + name + " tuning received", this);
    return msg;
  }

  private BlockingQueue<FoxMessage> inbox(String name) { return inboxes.computeIfAbsent(name, n -> new LinkedBlockingQueue<>()); }

  private final BFoxClientConnection conn;
  private final Map<String, BlockingQueue<FoxMessage>> inboxes = new ConcurrentHashMap<>();
  private volatile FoxSession peer;
  private volatile String state = "";
}
