package com.veltebex.topkeeper.utils;

/**
 * Implementers hear onBegin before the task and onEnd after it.
 */
public interface StatusCallback {

    /**
     * called before the task starts
     */
    void onBegin();

    /**
     * called when the task ends
     */
    void onEnd();
}
