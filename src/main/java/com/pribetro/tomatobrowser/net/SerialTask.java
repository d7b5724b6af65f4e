package com.pribetro.tomatobrowser.net;

class SerialTask implements Runnable {
    final SerialExecutor outer;

    SerialTask(SerialExecutor seriaExecutor, Runnable r) {
            outer = seriaExecutor;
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
