package com.veltebex.vphone.exception;

/**
 * Why a VoIP module request failed.
 */
public class DMException extends Exception {

    public DMException(String message) {
        super(message);
    }
}
