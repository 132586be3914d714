package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Queue that shares the same in-memory message queue instance between all instances of this queue type.
 <pre>
 <b><i>at</i></b> <i>in</i>  <b><i>to</i></b> <i>out</i>
 <i>queueSize</i>              <i>long</i>                 <i>r:</i> <i>1048576</i>
 <i>weight</i>                 <i>int</i>                  <i>r:</i> <i>1</i>
 </pre>
 */
@NiagaraType
@NiagaraProperties
({
        @NiagaraProperty(name = "queueSize", type = "long", defaultValue = "1048576", facets = {@Facet(name = "BFacets.MIN", value = "1024"), @Facet(name = "BFacets.MAX", value = "Long.MAX_VALUE")}),
        @NiagaraProperty(name = "weight", type = "int", defaultValue = "1", facets = {@Facet(name = "BFacets.MIN", value = "1"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")})
})
public class BSingletonInMemoryMessageQueue
        extends BAbstractMessageQueue
{

//region Property "queueSize"

    /**
     * Get the {@code queueSize} property.
     * @see #queueSize
     */
    @Override
    @Generated
    public long getQueueSize() { return getLong(queueSize); }
    /**
     * Set the {@code queueSize} property.
     * @see #getQueueSize
     */
    @Override
    @Generated
    public void setQueueSize(long v) { setLong(queueSize, v, null); }

    /**
     * Slot for the {@code queueSize} property.
     * @see #getQueueSize
     * @see #setQueueSize
     */
    @Generated
    public static final Property queueSize = newProperty(0, 1024*1024, BFacets.make(BFacets.make("min", 1024), BFacets.make("max", Long.MAX_VALUE)));
//endregion Property "queueSize"

//region Property "weight"

    /**
     * Get the {@code weight} property.
     * @see #weight
     */
    @Override
    @Generated
    public int getWeight() { return getInt(weight); }
    /**
     * Set the {@code weight} property.
     * @see #getWeight
     */
    @Override
    @Generated
    public void setWeight(int v) { setInt(weight, v, null); }

    /**
     * Slot for the {@code weight} property.
     * @see #getWeight
     * @see #setWeight
     */
    @Generated
    public static final Property weight = newProperty(0, 1, BFacets.make(BFacets.make("min", 1), BFacets.make("max", Integer.MAX_VALUE)));
//endregion Property "weight"

//region Type

    @Override
    @Generated
    public Type getType() { return TYPE; }
    @Generated
    public static final Type TYPE = Sys.loadType(BSingletonInMemoryMessageQueue.class);
//endregion Type

    private static BInMemoryMessageQueue queue;
    private static int instances;
     // Synchronization objects should be final so that the values used in monitor enter and exit are the same.
    private static final Object syncObject = new Object();

    @Override
    public void started() throws Exception {
        super.started();
        synchronized (syncObject) {
            ++instances;
            if (queue == null) {
                queue = new BInMemoryMessageQueue();
                queue.setQueueSize(getQueueSize());
                queue.start();
                queue.started();
            }
        }

    }

    @Override
    public void stopped() throws Exception {
        super.stopped();
        synchronized (syncObject) {
            --instances;
            if (instances == 0 && queue != null) {
                queue.stop();
                queue.stopped();
                queue = null;
            }
        }
    }

    @Override
    public void enqueueMessage(MessageWrapper<? extends IMessage> messageWrapper) {
        if ( queue != null) queue.enqueueMessage(messageWrapper);
    }

    @Override
    public void blockingEnqueueMessage(MessageWrapper<? extends IMessage> messageWrapper) {
        if ( queue != null) queue.blockingEnqueueMessage(messageWrapper);
    }

    @Override
    public MessageWrapper<? extends IMessage> pullMessage() {
        return queue != null ? queue.pullMessage() : null;
    }

    @Override
    public void retryMessage(String messageId) {
        if ( queue != null) queue.retryMessage(messageId);
    }

    @Override
    public void dequeueMessage(String messageId) {
        if ( queue != null) queue.dequeueMessage(messageId);
    }

    @Override
    public void clear() {
        if ( queue != null) queue.clear();
    }

    @Override
    public boolean isEmpty() {
        return queue != null ? queue.isEmpty() : true;
    }

    @Override
    public int getQueuedMessageCount() {
        return queue != null ? queue.getQueuedMessageCount() : 0;
    }

    @Override
    public int getPendingMessageCount() {
        return queue != null ? queue.getPendingMessageCount() : 0;
    }

    @Override
    public boolean isFull() {
        return queue != null ? queue.isFull() : true;
    }

    @Override
    public boolean isBlocked() {
        return queue != null ? queue.isBlocked() : false;
    }
}
