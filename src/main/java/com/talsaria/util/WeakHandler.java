/*
 * Wraps an Android Handler so that the message callback is held only through a WeakReference and
 * each posted Runnable only through a CleanupRunnable that refers to it weakly. The strong
 * references live in this object instead: the callback field, and a doubly linked list of
 * RunnableNode starting at the sentinel queue. Caller objects therefore stay reachable as long as
 * the WeakHandler does, not as long as the looper keeps a task. post and postDelayed link a new
 * node after the head and hand its task to the Handler; when the task runs, it unlinks its node
 * and then runs the Runnable if it is still reachable. Every list change takes one ReentrantLock
 * shared by the head and all nodes.
 */
package com.talsaria.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/***
 * Handler wrapper that holds its callback and posted runnables only through weak references.
 */
public final class WeakHandler {
    /**
     * A list node. runnable is the strong reference that keeps the caller's Runnable alive while
     * the task is pending; task is the wrapper actually given to the Handler.
     */
    static final class RunnableNode {
        final Runnable runnable;
        final CleanupRunnable task;
        RunnableNode next;
        RunnableNode previous;
        Lock lock;

        public RunnableNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            // The task holds both the Runnable and this node weakly, so the Handler's queue keeps
            // neither reachable; only the list keeps the node alive.
            this.task = new CleanupRunnable(new WeakReference<Runnable>(runnable),
                                            new WeakReference<RunnableNode>(this));
        }

        /**
         * Joins the two neighbours to each other under the shared lock, clears this node's links
         * and returns its task. On a node that is already detached, the call only rewrites null
         * links.
         */
        public final CleanupRunnable unlink() {
            this.lock.lock();
            try {
                if (this.previous != null) {
                    this.previous.next = this.next;
                }
                if (this.next != null) {
                    this.next.previous = this.previous;
                }
                this.next = null;
                this.previous = null;
            } finally {
                this.lock.unlock();
            }
            return this.task;
        }

        /**
         * Splices current in right after this node. With the head as receiver, the newest node
         * comes first: posting A and then B gives head, B, A.
         */
        public final void insertAfter(RunnableNode current) {
            this.lock.lock();
            try {
                if (this.next != null) {
                    this.next.previous = current;
                }
                current.next = this.next;
                this.next = current;
                current.previous = this;
            } finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Forwards each message to the weakly held callback. If no callback was given, or it has been
     * collected, the message is dropped without any effect.
     */
    static final class CallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;

        /**
         * Constructors without a Looper use Handler's no-argument form, which binds to the calling
         * thread's Looper and throws if that thread has none.
         */
        CallbackHandler() {
            this.callbackRef = null;
        }

        CallbackHandler(WeakReference<Handler.Callback> callbackRef) {
            this.callbackRef = callbackRef;
        }

        CallbackHandler(Looper looper) {
            super(looper);
            this.callbackRef = null;
        }

        CallbackHandler(Looper looper, WeakReference<Handler.Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        @Override
        public final void handleMessage(Message message) {
            if (this.callbackRef == null) {
            } else {
                Handler.Callback callback = this.callbackRef.get();
                if (callback == null) {
                } else {
                    callback.handleMessage(message);
                }
            }
        }
    }

    private Lock lock;
    /**
     * Sentinel head with a null runnable. Its own task is not posted by any method here, so it
     * stays at the front of the list.
     */
    final RunnableNode queue;


    /**
     * Kept as a strong field so that the WeakReference held by handler does not clear while this
     * WeakHandler is alive.
     */
    private final Handler.Callback callback;
    private final CallbackHandler handler;

    public WeakHandler() {
        this.lock = new ReentrantLock();
        this.queue = new RunnableNode(lock, null);
        this.callback = null;
        this.handler = new CallbackHandler();
    }

    public WeakHandler(Handler.Callback callback) {
        this.lock = new ReentrantLock();
        this.queue = new RunnableNode(lock, null);
        this.callback = callback;
        this.handler = new CallbackHandler(new WeakReference<Handler.Callback>(callback));
    }

    public WeakHandler(Looper looper) {
        this.lock = new ReentrantLock();
        this.queue = new RunnableNode(lock, null);
        this.callback = null;
        this.handler = new CallbackHandler(looper);
    }

    public WeakHandler(Looper looper, Handler.Callback callback) {
        this.lock = new ReentrantLock();
        this.queue = new RunnableNode(lock, null);
        this.callback = callback;
        this.handler = new CallbackHandler(looper, new WeakReference<Handler.Callback>(callback));
    }

    /**
     * Rejecting null keeps the head as the only node whose runnable is null.
     */
    private CleanupRunnable wrapRunnable(Runnable original) {
        if (original == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        RunnableNode node = new RunnableNode(lock, original);
        this.queue.insertAfter(node);
        return node.task;
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending message and posted task of
     * this handler.
     */
    public final void cancelAll() {
        this.handler.removeCallbacksAndMessages(null);
    }

    public final boolean sendEmptyMessage(int what) {
        return this.handler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return this.handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Messages go to the Handler unwrapped and reach the callback through
     * CallbackHandler.handleMessage.
     */
    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return this.handler.sendMessageDelayed(msg, delayMillis);
    }

    public final boolean post(Runnable r) {
        return this.handler.post(this.wrapRunnable(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return this.handler.postDelayed(this.wrapRunnable(r), delayMillis);
    }

    public final void removeMessages(int what) {
        this.handler.removeMessages(what);
    }

    public final boolean hasMessages(int what) {
        return this.handler.hasMessages(what);
    }


    /**
     * Posted in place of the caller's Runnable.
     */
    static final class CleanupRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<RunnableNode> nodeRef;

        CleanupRunnable(WeakReference<Runnable> ref, WeakReference<RunnableNode> nodeRef) {
            this.runnableRef = ref;
            this.nodeRef = nodeRef;
        }

        @Override
        public final void run() {
            Runnable runnable = this.runnableRef.get();
            RunnableNode node = this.nodeRef.get();
            if (node != null) {
                // Unlinking before running drops the list's strong reference first, so a Runnable
                // that posts itself again gets a fresh node.
                node.unlink();
            }
            // The reference is null when the WeakHandler and its list were collected and nothing
            // else held the Runnable; the task then does nothing.
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
