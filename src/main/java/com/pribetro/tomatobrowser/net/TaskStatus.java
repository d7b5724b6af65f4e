/*
 * Names the three states of a task: pending, running and finished.
 */
package com.pribetro.tomatobrowser.net;

public enum TaskStatus {
    PENDING,
    RUNNING,
    FINISHED,
}
