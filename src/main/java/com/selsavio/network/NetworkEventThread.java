package com.selsavio.network;

import com.selsavio.cordage.util.MemoryEfficientLinkedBlockingQueue;

import org.apache.log4j.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class NetworkEventThread extends Thread {

    private Logger log = Logger.getLogger(NetworkEventThread.class);

    /** NetworkMessages that are received from clients or server, like Requests and Responses. */
    private final MemoryEfficientLinkedBlockingQueue<NetworkMessage> eventQueue = new MemoryEfficientLinkedBlockingQueue<>();

    /**
     * Run-loop for eventQueue. Messages are put into the queue asynchronously
     * by the network connection and processed in this thread.
     * <p>
     * Each message stays at the head of the queue while it is processed and is
     * removed only afterwards.
     */
    @Override
    public void run() {
        // Named after the concrete subclass so threads can be told apart in logs.
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Receive messages until we die:
        while (!shouldStop) {

            final NetworkMessage currentMessage;
            try {
                // Peek keeps the message at the head while it is handled, so drain() still sees a
                // non-empty queue during processing.
                currentMessage = eventQueue.peekWait();
                // Checked after waking so that die() stops the loop without handling another
                // message.
                if (shouldStop) {
                    return;
                }
            } catch (InterruptedException ignore) {
                // An interrupt only recomputes the loop condition; die() interrupts to break a
                // blocked peekWait.
                continue;
            }

            // Send received messages to the appropriate handler for processing:
            try {
                // A handler exception is logged and the message is still removed, so one bad
                // message cannot stall the queue.
                handleMessage(currentMessage);
            } catch (Exception e) {
                log.error("Failed to process message " + currentMessage + ".", e);
            }

            assert currentMessage == eventQueue.peek();

            // Message was processed, remove from queue. There could be duplicate messages (floods etc.), so really remove all of them:
            while( eventQueue.peek() == currentMessage) {
                try {
                    eventQueue.take();
                } catch (InterruptedException ignore) { }
            }
        }
    }

    /**
     * Puts the given non-null message on this thread's eventQueue. Blocks until
     * the message was successfully put into the queue.
     *
     * @param aMessage
     *            non-null message to be put into the queue.
     */
    protected void queueMessage(@NotNull NetworkMessage aMessage) {
        // Every message must come from a client or a server and must carry its connection.
        assert (aMessage.server != null) || (aMessage.client != null);
        assert (aMessage.connection) != null;
        boolean done = false;
        do {
            try {
                eventQueue.put(aMessage);
                done = true;
            } catch (InterruptedException e) {
                // The queue has no capacity limit, so put is not expected to block. An interrupt
                // is turned into an unchecked exception rather than retried.
                throw new RuntimeException("Interrupted while putting into an infinite queue.", e);
            }
        } while (!done);
    }

    protected abstract void handleMessage(NetworkMessage aMessage);

    private volatile boolean shouldStop = false;
    private boolean isIdle = false;

    /**
     * Stop the run() method at next possible location. Note that queues
     * are not flushed.
     */
    public void die() {
        // The flag is set before interrupting so the woken loop sees it and exits. This blocks
        // until the thread has ended.
        shouldStop = true;
        while (isAlive()) {
            interrupt();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /** Tries to wait until this instance is idle. */
    public void drain() {
        // Returns when the queue is empty, including the message still being handled, or when the
        // thread has stopped. It polls every 5 ms with no time limit.
        while (this.isAlive() && !shouldStop && !eventQueue.isEmpty()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
