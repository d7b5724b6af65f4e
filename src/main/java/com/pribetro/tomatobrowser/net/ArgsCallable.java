package com.pribetro.tomatobrowser.net;

import java.util.concurrent.Callable;

/**
 * A Callable that carries its arguments.
 */
abstract class ArgsCallable implements Callable {
    /**
     * Null until the creator assigns it; call() must not assume it is set.
     */
    Object[] args;
}
