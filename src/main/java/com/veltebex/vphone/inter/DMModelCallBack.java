package com.veltebex.vphone.inter;

import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.exception.DMException;

/**
 * The callbacks of the VoIP module, also used by the door layer for its results.
 */
public interface DMModelCallBack {

    interface DMCallback {
        /**
         * Comes once per request, on the main thread: e is null on success.
         */
        void setResult(int errorCode, DMException e);
    }

    interface DMCallStateListener {
        /**
         * A call changed state, on the main thread.
         */
        void callState(DMCallState callState, String message);
    }
}
