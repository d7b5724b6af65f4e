package com.pribetro.tomatobrowser.net;

/**
 * Colours a picture shows in place of an image that could not be loaded.
 */
class ErrorColors {
    static final int DOWNLOAD_FAILED = 0xFFE57373;
    static final int READ_FAILED = 0xFFFFB74D;
    static final int TASK_CANCELED = 0xFFBDBDBD;
}
