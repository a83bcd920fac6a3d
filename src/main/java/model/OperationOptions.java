/*
 * Holds per-operation consumer settings that the factory reads when it declares the queue and
 * starts consuming. Setters return this so calls can be chained. Only the prefetch count and
 * auto-ack come from the constructor; the rest start at false or 0 until set.
 */
package model;

public class OperationOptions {
    private int prefetchCount;
    private boolean autoAck;
    /**
     * Read only by async consumers and only when autoAck is false. In that case no automatic ack
     * or nack is sent, and the handler must call sendManualAck or sendManualNack itself.
     */
    private boolean manualAck;
    private boolean autoDeleteQueue;
    private boolean parallelProcess;
    /**
     * Sent as the queue's x-message-ttl argument only when it is greater than 0.
     */
    private int messageTTL;
    /**
     * When true, the instance key is appended to the queue name, so each instance consumes from
     * its own queue.
     */
    private boolean uniqueQueue;

    public OperationOptions(int prefetchCount, boolean autoAck) {
        this.prefetchCount = prefetchCount;
        this.autoAck = autoAck;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public OperationOptions setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
        return this;
    }

    public boolean isAutoDeleteQueue() {
        return autoDeleteQueue;
    }

    public OperationOptions setAutoDeleteQueue(boolean autoDeleteQueue) {
        this.autoDeleteQueue = autoDeleteQueue;
        return this;
    }

    public boolean isParallelProcess() {
        return parallelProcess;
    }

    public OperationOptions setParallelProcess(boolean parallelProcess) {
        this.parallelProcess = parallelProcess;
        return this;
    }

    public int getMessageTTL() {
        return messageTTL;
    }

    public OperationOptions setMessageTTL(int messageTTL) {
        this.messageTTL = messageTTL;
        return this;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public OperationOptions setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
        return this;
    }

    public boolean isManualAck() {
        return manualAck;
    }

    public OperationOptions setManualAck(boolean manualAck) {
        this.manualAck = manualAck;
        return this;
    }

    public boolean isUniqueQueue() {
        return uniqueQueue;
    }

    public OperationOptions setUniqueQueue(boolean uniqueQueue) {
        this.uniqueQueue = uniqueQueue;
        return this;
    }
}
