/*
 * Queues each runnable wrapped in a SerialTask and hands at most one at a time to
 * BaseTask.executor; when a wrapped task ends it calls scheduleNext, which starts the next queued
 * one or clears active.
 */
package com.pribetro.tomatobrowser.net;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the submitted tasks one at a time on {@link BaseTask#executor}.
 */
class SerialExecutor implements Executor {
    final ArrayDeque queue = new ArrayDeque();
    Runnable active;

    @Override
    public synchronized void execute(final Runnable r) {
            queue.addLast(new SerialTask(this, r));
            if (active == null) {
                    scheduleNext();
            }
    }

    protected synchronized void scheduleNext() {
            if ((active = (Runnable) queue.poll()) != null) {
                    BaseTask.executor.execute(active);
            }
    }
}
