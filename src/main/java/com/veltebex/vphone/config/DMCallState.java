package com.veltebex.vphone.config;

/**
 * The call states the module reports, with the SIP engine's numbers.
 */
public enum DMCallState {
    IncomingReceived(1),
    OutgoingInit(2),
    Connected(6),
    StreamsRunning(7),
    CallEnd(13),
    CallReleased(18);

    private final int value;

    DMCallState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
