/*
 * Wraps one runnable for SerialExecutor; the finally block starts the next queued task even when
 * this one throws, so a failing task does not stall the queue.
 */
package com.pribetro.tomatobrowser.net;

class SerialTask implements Runnable {
    final SerialExecutor outer;

    SerialTask(SerialExecutor serialExecutor, Runnable r) {
            outer = serialExecutor;
            task = r;
    }

    private final Runnable task;

    @Override
    public void run() {
            try {
                task.run();
            } finally {
                outer.scheduleNext();
            }
    }
}
