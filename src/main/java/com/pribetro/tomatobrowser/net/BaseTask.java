package com.pribetro.tomatobrowser.net;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task that runs in the background and hands its result to the main thread, where
 * onPostResult gets it, or onCancelled when the task was cancelled.
 */
public abstract class BaseTask<Params, Progress, Result> {

    /** Shared pool the image loads run on. */
    public static Executor executor = Executors.newFixedThreadPool(3);

    private static MessageHandler handler;

    private volatile TaskStatus status = TaskStatus.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final ArgsCallable worker;
    private final FutureTask future;

    public BaseTask() {
        synchronized (BaseTask.class) {
            if (handler == null) {
                handler = new MessageHandler();
            }
        }
        worker = new ArgsCallable() {
            @Override
            @SuppressWarnings("unchecked")
            public Object call() {
                invoked.set(true);
                return postResult(runInBackground((Params[]) args));
            }
        };
        future = new FutureTask(worker) {
            @Override
            protected void done() {
                // A task cancelled before it ran still reports, with no result.
                if (!invoked.get()) {
                    postResult(null);
                }
            }
        };
    }

    private Object postResult(Object result) {
        handler.obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    protected abstract Result runInBackground(Params... params);

    protected void onPostResult(Result result) {
    }

    /** Called instead of onPostResult once the task was cancelled. */
    protected void onCancelled(Result result) {
    }

    protected void onProgressPosted(Progress... values) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Starts the task once; a second start throws IllegalStateException.
     */
    public final BaseTask executeOnExecutor(Executor exec, Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("task already started");
        }
        status = TaskStatus.RUNNING;
        worker.args = params;
        exec.execute(future);
        return this;
    }

    @SuppressWarnings("unchecked")
    void onProgress(Object[] values) {
        if (!isCancelled()) {
            onProgressPosted((Progress[]) values);
        }
    }

    @SuppressWarnings("unchecked")
    void finish(Object result) {
        if (isCancelled()) {
            onCancelled((Result) result);
        } else {
            onPostResult((Result) result);
        }
        status = TaskStatus.FINISHED;
    }
}
