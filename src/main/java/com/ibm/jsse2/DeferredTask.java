/*
 * Records the outcome of a delegated handshake task in volatile fields, so a thread polling
 * getState sees what the worker thread wrote.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base of the handshake work that an engine hands out as delegated tasks.
 */
abstract class DeferredTask {
    // 0 pending, 1 done, 2 failed
    volatile int state;

    // why the task failed
    volatile IOException exception;

    int getState() {
        return state;
    }

    IOException getException() {
        return exception;
    }
}
