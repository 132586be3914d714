package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.cloudLink.util.BCompressionMode;
import com.tridium.cloudLink.util.IResettableCompressionStream;
import com.tridium.cloudLink.util.IResettableDecompressionStream;
import com.tridium.cloudLink.util.ResettableGZIPInputStream;
import com.tridium.cloudLink.util.ResettableGZIPOutputStream;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * Class used for sending messages to the server and is called from the queues.
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "pendingMessageLimit",
      type = "int",
      defaultValue = "DEFAULT_PENDING_MESSAGES",
      flags = 4,
      facets = @Facet(name = "BFacets.MIN", value = "1")
    ),
    @NiagaraProperty(
      name = "messageRetries",
      type = "int",
      defaultValue = "DEFAULT_MESSAGE_RETRIES",
      facets = {@Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.MAX", value = "MAX_MESSAGE_RETRIES")}
    ),
    @NiagaraProperty(
      name = "compression",
      type = "BCompressionMode",
      defaultValue = "BCompressionMode.none"
    ),
    @NiagaraProperty(
      name = "messageThrottlingLimit",
      type = "int",
      defaultValue = "0",
      facets = {@Facet(name = "BFacets.MIN", value = "0"),
                @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}
    ),
    @NiagaraProperty(
      name = "defaultMessageTimeout",
      type = "BRelTime",
      defaultValue = "BRelTime.make(DEFAULT_MESSAGE_TIMEOUT)",
      facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.make(MIN_MESSAGE_TIMEOUT)"),
                @Facet(name = "BFacets.MAX", value = "BRelTime.make(MAX_MESSAGE_TIMEOUT)")}
    )
  }
)
@NiagaraAction(
  name = "resetMetrics",
  flags = 128
)
public abstract class BAbstractTransport extends BAbstractService
{
  /**
   * Slot for the {@code pendingMessageLimit} property.
   * Maximum number of pending messages. Default is 50.
   * @see #getPendingMessageLimit
   * @see #setPendingMessageLimit
   */
  @Generated
  public static final Property pendingMessageLimit = newProperty(4, 50, BFacets.make("min", 1));
  
  /**
   * Get the {@code pendingMessageLimit} property.
   * Maximum number of pending messages. Default is 50.
   * @see #pendingMessageLimit
   */
  @Generated
  public int getPendingMessageLimit() { return getInt(pendingMessageLimit); }
  
  /**
   * Set the {@code pendingMessageLimit} property.
   * Maximum number of pending messages. Default is 50.
   * @see #pendingMessageLimit
   */
  @Generated
  public void setPendingMessageLimit(int v) { setInt(pendingMessageLimit, v, null); }

  //region Property "messageRetries"
  
  /**
   * Slot for the {@code messageRetries} property.
   * Maximum number of retries for message delivery.
   * @see #getMessageRetries
   * @see #setMessageRetries
   */
  @Generated
  public static final Property messageRetries = newProperty(0, 2, BFacets.make(BFacets.make("min", 0), BFacets.make("max", 10)));
  
  /**
   * Get the {@code messageRetries} property.
   * Maximum number of retries for message delivery.
   * @see #messageRetries
   */
  @Generated
  public int getMessageRetries() { return getInt(messageRetries); }
  
  /**
   * Set the {@code messageRetries} property.
   * Maximum number of retries for message delivery.
   * @see #messageRetries
   */
  @Generated
  public void setMessageRetries(int v) { setInt(messageRetries, v, null); }

  //endregion
  
  /**
   * Slot for the {@code compression} property.
   * Compression mode
   * @see #getCompression
   * @see #setCompression
   */
  @Generated
  public static final Property compression = newProperty(0, BCompressionMode.none, null);
  
  /**
   * Get the {@code compression} property.
   * Compression mode
   * @see #compression
   */
  @Generated
  public BCompressionMode getCompression() { return (BCompressionMode)get(compression); }
  
  /**
   * Set the {@code compression} property.
   * Compression mode
   * @see #compression
   */
  @Generated
  public void setCompression(BCompressionMode v) { set(compression, v, null); }

  //region Property "messageThrottlingLimit"
  
  /**
   * Slot for the {@code messageThrottlingLimit} property.
   * Maximum number of messages that can be sent in a 1 second interval; 0 = no limit
   * @see #getMessageThrottlingLimit
   * @see #setMessageThrottlingLimit
   */
  @Generated
  public static final Property messageThrottlingLimit = newProperty(0, 0, BFacets.make(BFacets.make("min", 0), BFacets.make("max", Integer.MAX_VALUE)));
  
  /**
   * Get the {@code messageThrottlingLimit} property.
   * Maximum number of messages that can be sent in a 1 second interval; 0 = no limit
   * @see #messageThrottlingLimit
   */
  @Generated
  public int getMessageThrottlingLimit() { return getInt(messageThrottlingLimit); }
  
  /**
   * Set the {@code messageThrottlingLimit} property.
   * Maximum number of messages that can be sent in a 1 second interval; 0 = no limit
   * @see #messageThrottlingLimit
   */
  @Generated
  public void setMessageThrottlingLimit(int v) { setInt(messageThrottlingLimit, v, null); }

  //endregion
  
  //region Property "defaultMessageTimeout"
  
  /**
   * Slot for the {@code defaultMessageTimeout} property.
   * Message timeout value used as the default if messages do not
   * include an explicit timeout
   * @see #getDefaultMessageTimeout
   * @see #setDefaultMessageTimeout
   */
  @Generated
  public static final Property defaultMessageTimeout = newProperty(0, BRelTime.make(60000L), BFacets.make(BFacets.make("min", BRelTime.make(1000L)), BFacets.make("max", BRelTime.make(300000L))));
  
  /**
   * Get the {@code defaultMessageTimeout} property.
   * Message timeout value used as the default if messages do not
   * include an explicit timeout
   * @see #defaultMessageTimeout
   */
  @Generated
  public BRelTime getDefaultMessageTimeout() { return (BRelTime)get(defaultMessageTimeout); }
  
  /**
   * Set the {@code defaultMessageTimeout} property.
   * Message timeout value used as the default if messages do not
   * include an explicit timeout
   * @see #defaultMessageTimeout
   */
  @Generated
  public void setDefaultMessageTimeout(BRelTime v) { set(defaultMessageTimeout, v, null); }
  
  //endregion

  //region Action "resetMetrics"
  
  /**
   * Slot for the {@code resetMetrics} action.
   * Resets all metrics protected by the lock to zero and updates the metrics start time.
   * @see #resetMetrics()
   */
  @Generated
  public static final Action resetMetrics = newAction(128, null);
  
  /**
   * Invoke the {@code resetMetrics} action.
   * Resets all metrics protected by the lock to zero and updates the metrics start time.
   * @see #resetMetrics
   */
  @Generated
  public void resetMetrics() { invoke(resetMetrics, null, null); }
  
  //endregion

  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractTransport.class);
  
  //endregion
  
  private final ArrayList<BAbstractMessageQueue> queues = new ArrayList<>();
  private int maxWeight;
  private int currentWeight = -1;
  private int pendingMessages;
  private int lastQueueIndex = -1;
  private int messageWindowCount;
  private long messageWindowEnd;
  private boolean activeMessages;
  private boolean activeManager;
  
  private long messageCompressionFailureCount;
  private long lastMessageCompressionFailureTime;
  private long messageDecompressionFailureCount;
  private long lastMessageDecompressionFailureTime;
  private long messageWindowFullCount;
  private long messageWindowFullTime;
  
  private long lastResetTime;
  private long messagesSentOkCount;
  private long lastMessageSentOkTime;
  private long messagesSendFailureCount;
  private long lastMessageSendFailureTime;
  private long bytesSentCount;

  private final Object metricLock = new Object();

  private IResettableCompressionStream compressor;
  protected final Map<String, Class<?>> decompressorTypeMap = new HashMap<>();
  private final Map<String, IResettableDecompressionStream> decompressorMap = new HashMap<>();
  private ExecutorService manager;
  protected ExecutorService threadPool;
  private final static ReadWriteLock messageControlLock = new ReentrantReadWriteLock();
  private final static int MIN_THREADPOOL_THREADS = 4;

  
  protected final static Logger log = Logger.getLogger("cloudLink.transport");
  protected final static Lexicon lex = Lexicon.make("cloudLink");

  @Override
  public final Object fw(final int x, final Object a, final Object b, final Object c, final Object d)
  {
    // framework callbacks: 11 = started, 2 = changed, 12 = stopped
    switch(x)
    {
      case 11: fwStarted(); break;
      case 2: fwChanged((Property)a); break;
      case 12: fwStopped(); break;
    }
    return super.fw(x, a, b, c, d);
  }

  protected void fwStarted()
  {
    setupCompression();
    resetCounters();
  }

  protected void fwChanged(Property prop)
  {
    if(!isRunning())
    {
      return;
    }
    if(prop.equals(compression))
    {
      setupCompression();
    }
  }

  protected void fwStopped()
  {
  }

  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AbstractTransport.icon"));
  }

  /**
   * Setup the compressor
   */
  private void setupCompression()
  {
    try
    {
      switch(getCompression().getOrdinal())
      {
        case 0:
        {
          compressor = null;
          break;
        }
        case 1:
        {
          compressor = new ResettableGZIPOutputStream();
          break;
        }
        default:
        {
          log.info("unknown compression type " + getCompression().encodeToString());
          break;
        }
      }
    }
    catch(IOException ex)
    {
      log.log(Level.INFO, "unable to initialize compression for transport " + getType().getTypeName(), log.isLoggable(Level.FINE) ? ex : null);
    }
    
    if (decompressorTypeMap.isEmpty())
    {
      decompressorTypeMap.put(ResettableGZIPInputStream.getContentTypeExtension(), ResettableGZIPInputStream.class);
    }
  }
  
  public void doResetMetrics()
  {
    resetCounters();
  }

  private void resetCounters()
  {
    synchronized (metricLock)
    {
      // reset counters
      lastResetTime = System.currentTimeMillis();
      messageCompressionFailureCount = 0;
      lastMessageCompressionFailureTime = 0;
      messageDecompressionFailureCount = 0;
      lastMessageDecompressionFailureTime = 0;
      messageWindowFullCount = 0;
      messageWindowFullTime = 0;
      messagesSentOkCount = 0;
      lastMessageSentOkTime = 0;
      messagesSendFailureCount = 0;
      lastMessageSendFailureTime = 0;
      bytesSentCount = 0;
    }
  }

  public abstract String getTransportType();

  @Override
  public void started() throws Exception
  {
    super.started();

    // Create manager
    manager = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.messageDeliveryManager", 1, TimeUnit.MINUTES);

    // Create thread pool
    threadPool =
      Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), MIN_THREADPOOL_THREADS));
    ((ThreadPoolExecutor)threadPool).setKeepAliveTime(500, TimeUnit.MILLISECONDS);
    ((ThreadPoolExecutor)threadPool).allowCoreThreadTimeOut(true);
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();

    // shutdown manager and threadPool
    manager.shutdown();
    threadPool.shutdown();
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BTransportsFolder;
  }


  public abstract void send(MessageWrapper<? extends IMessage> msg) throws IOException;

  /**
   * Returns true if the transport is in a state that may accept a message for delivery.
   * @return true if will accept send().
   */
  public abstract boolean canSend();

  /**
   * Register a queue to this transport.
   * @param queue the queue to register.
   */
  public void registerQueue(BAbstractMessageQueue queue)
  {
    if(queues.contains(queue))
    {
      log.fine( () -> String.format("Attempt to register queue [%s] that has already been registered; ignoring since the queue is already in the list...", queue));
      return;
    }

    messageControlLock.writeLock().lock();
    queues.add(queue);
    messageControlLock.writeLock().unlock();
    log.fine( () -> String.format("%s: Registered queue [%s] with weight %s", getName(), queue, queue.getWeight()));

    // update maxWeight
    if(queue.getWeight() > maxWeight)
    {
      maxWeight = queue.getWeight();
    }
  }

  /**
   * Removes the queue from the transport.
   * @param queue the queue to be deregistered.
   */
  public void deregisterQueue(BAbstractMessageQueue queue)
  {
    messageControlLock.writeLock().lock();
    try
    {
      if(queues.remove(queue))
      {
        // if removed queue had the maxWeight then iterate the remaining queues to find the new max weight
        if(queue.getWeight() == maxWeight)
        {
          maxWeight = 0;
          for(BAbstractMessageQueue msgQueue : queues)
          {
            if(msgQueue.getWeight() > maxWeight)
            {
              maxWeight = msgQueue.getWeight();
            }
          }
        }
      }
      log.fine( () -> String.format("%s: Deregistered queue [%s] with weight %s", getName(), queue, queue.getWeight()));
    }
    finally
    {
      messageControlLock.writeLock().unlock();
    }
  }

  /**
   * Called by the queue to see if it has been registered with the transport.
   * @param queue the queue.
   */
  public boolean isQueueRegistered(BAbstractMessageQueue queue)
  {
    return queues.contains(queue);
  }

  /**
   * Called by a queue and lets the transport know there is a pending message.
   * If there is not a sendMessages() thread already running then one is started to process all registered queues.
   */
  public void notifyPending()
  {
    boolean starting = false;
    messageControlLock.writeLock().lock();
    if(!activeMessages)
    {
      activeMessages = true;
      starting = true;
    }
    messageControlLock.writeLock().unlock();
    if(starting)
    {
      // run sendMessages() on the transports dedicated thread
      manager.execute(this::sendMessages);
    }
  }

  /**
   * Compress the given data per the object's configured compression mode.
   * @param payload the data to compress.
   */
  public synchronized byte[] compressData(byte[] payload, String messageId)
  {
    if(compressor == null)
    {
      return payload;
    }

    try
    {
      compressor.write(payload);
      compressor.finish();
      return compressor.toCompressedByteArray();
    }
    catch(IOException ex)
    {
      synchronized(metricLock)
      {
        messageCompressionFailureCount++;
        lastMessageCompressionFailureTime = System.currentTimeMillis();
      }
      log.log(Level.WARNING, String.format("%s: Error compressing message %s", getName(), messageId), log.isLoggable(Level.FINE) ? ex : null);
      return payload; // return uncompressed
    }
    finally
    {
      try
      {
        compressor.reset();
      }
      catch(IOException ex)
      {
        log.log(Level.WARNING, String.format("%s: Error resetting compressor after message %s", this, messageId), log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }

  /**
   * Uncompress the given data per the object's configured compression mode.
   * @param payload the data to uncompress.
   * @param messageId the message id.
   */
  protected synchronized byte[] uncompressData(String type, byte[] payload, String messageId)
  {
    try
    {
      final IResettableDecompressionStream decompressor;
      if(decompressorMap.get(type) == null)
      {
        decompressor = new ResettableGZIPInputStream(payload);
        decompressorMap.put(type, decompressor);
      }
      else
      {
        decompressor = decompressorMap.get(type);
        decompressor.reset(payload);
      }
      byte[] buff = new byte[payload.length * 4];
      int len = 0;
      int result;
      while((result = decompressor.read(buff, len, buff.length - len)) != -1)
      {
        len += result;
        if(len == buff.length)
        {
          buff = Arrays.copyOf(buff, buff.length * 2);
        }
      }
      return Arrays.copyOf(buff, len);

    }
    catch(IOException ex)
    {
      synchronized(metricLock)
      {
        messageDecompressionFailureCount++;
        lastMessageDecompressionFailureTime = System.currentTimeMillis();
      }
      log.log(Level.WARNING, String.format("%s: Error decompressing message %s", this, messageId), log.isLoggable(Level.FINE) ? ex : null);
      return payload; //return original payload
    }
  }

  /**
   * Get the compression file extension to be used for payloads
   */
  public String getCompressionExtension()
  {
    return (compressor == null) ? "" : compressor.getContentTypeExtension();
  }

  @Override
  public final void updateStatus()
  {
    int origStatus = getStatus().getBits();
    int newStatus = origStatus;

    // set disabled bit if transport not enabled or CCS is disabled
    BStatus ccsStatus = getConnectionService().map(ccs -> ccs.getStatus()).orElse(BStatus.ok);
    if(!getEnabled() || ccsStatus.isDisabled())
    {
      newStatus |= 1;
    }
    else
    {
      newStatus &= ~1;
    }

    // set/clear connect failure (down bit)
    if((this instanceof BAbstractConnectedTransport) && !((BAbstractConnectedTransport)this).isConnected())
    {
      newStatus |= 4;
    }
    else
    {
      newStatus &= ~4;

      messageControlLock.readLock().lock();
      if(activeMessages && !activeManager)
      {
        // transport has pending messages and no manager has activated so activate one
        messageControlLock.readLock().unlock();
        manager.execute(this::sendMessages);
      }
      else
      {
        messageControlLock.readLock().unlock();
      }
    }

    // set/clear transport fatal error fault
    if(isFatalFault() || ccsStatus.isFault())
    {
      newStatus |= 2;
    }
    else
    {
      newStatus &= ~2;
    }

    if(origStatus == newStatus)
    {
      return;
    }

    // Set the transport's new status bits
    setStatus(BStatus.make(newStatus));
  }

  /**
   * Walk the parent chain to find the BCloudConnectionService
   */
  protected Optional<BCloudConnectionService> getConnectionService()
  {
    BComplex parent = getParent();
    while(parent != null)
    {
      if(parent instanceof BCloudConnectionService)
      {
        return Optional.of((BCloudConnectionService)parent);
      }
      parent = parent.getParent();
    }
    return Optional.empty();
  }

  /**
   * Main message sending loop that scans through all registered queues in a round-robin fashion and sends the first message found.
   * Limiting by weight is used to affect the amount of messages sent from the different queues.
   * If all queues are empty then the loop is not re-entered and the thread exits until notifyPending() is called again.
   */
  private void sendMessages()
  {
    log.finer( () -> String.format("%s: Entering sendMessages", this));
    if(queues.isEmpty())
    {
      // sanity check -- no queues to process
      log.config( () -> String.format("%s: sendMessages called with no message queues registered.", this));
      messageControlLock.writeLock().lock();
      if(activeMessages)
      {
        activeMessages = false;
      }
      messageControlLock.writeLock().unlock();
      return;
    }

    // also make sure the transport is still available and can send messages
    if(!canSend())
    {
      // transport not available -- do not clear the activeMessages, just exit the thread
      log.config( () -> String.format("%s: sendMessages called while transport is unavailable.", this));
      return;
    }

    messageControlLock.writeLock().lock();
    activeManager = true;
    messageControlLock.writeLock().unlock();

    int emptyCount = 0;

    try
    {
      while(pendingMessages < getPendingMessageLimit())
      {
        // if message throttling check first if we have exceeded the limit
        if(getMessageThrottlingLimit() > 0)
        {
          long now = Clock.ticks();
          if(messageWindowEnd < now)
          {
            // we've passed the window so reset the window end
            messageWindowEnd = now + 1000;
            messageWindowCount = 0;
          }
          if(messageWindowCount >= getMessageThrottlingLimit())
          {
            // window max hit but still within window so sleep for the rest of window then
            // reset window and message counts
            synchronized(metricLock)
            {
              messageWindowFullCount++;
              messageWindowFullTime = now;
            }
            try
            {
              long sleepTime = messageWindowEnd - now;
              log.fine( () -> String.format("%s: Message throttling window full; sleeping for %s ms", this, sleepTime));
              Thread.sleep(sleepTime);
              messageWindowEnd = messageWindowEnd + 1000;
              messageWindowCount = 0;
            }
            catch(InterruptedException ex)
            {
              // sleep got interrupted -- wait for another notifyPending() or a queue empty state.
              messageControlLock.writeLock().lock();
              activeManager = false;
              messageControlLock.writeLock().unlock();
              return;
            }
          }
        }

        // get the next message
        lastQueueIndex = ++lastQueueIndex % queues.size();

        // increment the weight index when we loop around back to the first queue
        if(lastQueueIndex == 0)
        {
          currentWeight++;
          if(currentWeight >= maxWeight)
          {
            currentWeight = 0;
          }
        }

        BAbstractMessageQueue queue = queues.get(lastQueueIndex);

        // optimization -- don't get message if the queue is empty
        if(queue.isEmpty())
        {
          // increment the empty counter until all queues are empty
          emptyCount++;
          if(emptyCount == queues.size())
          {
            // all queues are empty so lock and acquire one more time as a last chance
            messageControlLock.writeLock().lock();
            if(queues.stream().anyMatch(q -> !q.isEmpty()))
            {
              // a queue was updated while locking so go back through the loop. this
              // will reset the empty counter.
              messageControlLock.writeLock().unlock();
              emptyCount = 0;
              continue;
            }

            // All queues are empty so signal we are done and exit the thread.
            // We will be activated later when notifyPending() is called again.
            activeMessages = false;
            messageControlLock.writeLock().unlock();
            return;
          }
        }

        // if the queue weight is less than the current weight index then don't check
        // to see if it has a message to send yet.
        else if(queue.getWeight() > currentWeight)
        {
          final MessageWrapper<? extends IMessage> msg = queue.pullMessage();
          if(msg == null)
          {
            // no message pulled -- continue to the next queue without incrementing the 'pending' counter
            continue;
          }
          emptyCount = 0;

          try
          {
            AccessController.doPrivileged(
              (PrivilegedExceptionAction<Void>)() ->
              {
                log.finer( () -> String.format("%s: Sending message id %s", this, msg.getMessageId()));
                synchronized(metricLock)
                {
                  pendingMessages++;
                }
                messageWindowCount++;
                try
                {
                  msg.getTransportFuture().whenCompleteAsync((response, error) ->
                  {
                    IMessageResponse resp = (IMessageResponse)response;
                    Throwable err = (Throwable)error;
                    synchronized(metricLock)
                    {
                      pendingMessages--;
                    }
                    // Activate another round only if we aren't currently activated.
                    messageControlLock.readLock().lock();
                    if(!activeManager && activeMessages && pendingMessages <= getPendingMessageLimit() / 2)
                    {
                      messageControlLock.readLock().unlock();
                      manager.execute(this::sendMessages);
                    }
                    else
                    {
                      messageControlLock.readLock().unlock();
                    }
                    if(err == null)
                    {
                      synchronized(metricLock)
                      {
                        messagesSentOkCount++;
                        bytesSentCount += msg.getMessage().getLength();
                        lastMessageSentOkTime = System.currentTimeMillis();
                      }
                      // Message sent -- dequeue from queue and complete the original future
                      queue.dequeueMessage(msg.getMessageId());
                      msg.getMessageFuture().complete(resp);
                    }
                    else
                    {
                      checkRetry(msg, queue, err);
                    }
                  }, threadPool);
                  send(msg);  // hand the message to the transport
                }
                catch(Exception ex)
                {
                  // transport rejected the message -- check whether it can be retried
                  log.warning( () -> String.format("%s: Error passing message %s to transport, %s", this, msg.getMessageId(), ex));
                  synchronized(metricLock)
                  {
                    pendingMessages--;
                  }
                  checkRetry(msg, queue, ex);
                }
                return null;
              });
          }
          catch(PrivilegedActionException err)
          {
            // Fatal message error -- complete the message future exceptionally
            // and dequeue so it does not block.
            queue.dequeueMessage(msg.getMessageId());
            msg.getMessageFuture().completeExceptionally(err.getException());
          }
        }
      }
    }
    finally
    {
      messageControlLock.writeLock().lock();
      activeManager = false;
      // an answer that came in while this was still active did not start another round
      boolean resume = activeMessages && pendingMessages <= getPendingMessageLimit() / 2;
      messageControlLock.writeLock().unlock();
      if(resume) manager.execute(this::sendMessages);
      log.finer( () -> String.format("%s: Exiting sendMessages", this));
    }
  }

  /**
   * If the msg is eligible for retry then send it to the queue to be retried, otherwise complete the future and dequeue.
   */
  private void checkRetry(final MessageWrapper<? extends IMessage> msg, final BAbstractMessageQueue queue, Throwable err)
  {
    if (msg.canRetry() && retriableError(err))
    {
      log.config(() -> String.format("%s: Retrying message %s", this, msg.getMessageId()));
      queue.retryMessage(msg.getMessageId());
      // if the manager is not already running then activate it to retry the message
      messageControlLock.readLock().lock();
      if (!activeManager)
      {
        messageControlLock.readLock().unlock();
        manager.execute(this::sendMessages);
      }
      else
      {
        messageControlLock.readLock().unlock();
      }
    }
    else
    {
      // retry count exhausted
      log.fine(() -> String.format("%s: Retry count exhausted for %s; message failed.", this, msg.getMessageId()));
      synchronized(metricLock)
      {
        messagesSendFailureCount++;
        lastMessageSendFailureTime = System.currentTimeMillis();
      }
      queue.dequeueMessage(msg.getMessageId());
      msg.getMessageFuture().completeExceptionally(err);
    }
  }

  /**
   * Given an error determine if a message delivery failure is a retriable error.
   * @param cause the {@link Throwable} that failed.
   */
  protected boolean retriableError(Throwable cause)
  {
    // override to base decision on the cause
    return true;
  }


  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    out.startProps("Messaging");

    out.prop("Transport fatal fault", isFatalFault());

    out.trTitle("General", 2);
    synchronized(metricLock)
    {
      out.prop("Metric Start Time", toDateTimeString(lastResetTime));
      out.prop("Registered Queue Count", queues.size());
      out.prop("Current Pending Message Count", pendingMessages);
      out.prop("Pending Message Limit", getPendingMessageLimit());
      out.prop("Message Window Full Count", messageWindowFullCount);
      out.prop("Last Message Window Full Time", toDateTimeString(messageWindowFullTime));
      out.prop("Messages Compression Failure Count", messageCompressionFailureCount);
      out.prop("Last Message Compression Failure Time", toDateTimeString(lastMessageCompressionFailureTime));
      out.prop("Messages Decompression Failure Count", messageDecompressionFailureCount);
      out.prop("Last Message Decompression Failure Time", toDateTimeString(lastMessageDecompressionFailureTime));

      out.trTitle("Messages Sent", 2);
      out.prop("Total Messages Sent OK Count", messagesSentOkCount);
      out.prop("Last Message Sent OK Time", toDateTimeString(lastMessageSentOkTime));
      out.prop("Total Bytes Sent", bytesSentCount);

      out.trTitle("Message Send Failures", 2);
      out.prop("Messages Send Failure Count", messagesSendFailureCount);
      out.prop("Last Message Send Failure Time", toDateTimeString(lastMessageSendFailureTime));
    }
    out.endProps();
  }

  /**
   * Return the encoded time unless value is < 1, then return "n/a".
   */
  protected String toDateTimeString(long value)
  {
    return (value > 0) ? BAbsTime.make(value).encodeToString() : "n/a";
  }

}
