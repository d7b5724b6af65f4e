/*
 * Pairs a task with the arguments MessageHandler passes to its callbacks.
 */
package com.pribetro.tomatobrowser.net;

class TaskMessage {
    final BaseTask task;
    final Object[] args;

    TaskMessage(BaseTask base, Object... objs) {
            task = base;
            args = objs;
    }
}
