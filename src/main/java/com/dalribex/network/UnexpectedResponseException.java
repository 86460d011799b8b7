/*
 * An IOException raised for a response the caller cannot use; the message is "Unexpected response:
 * " followed by the response's or result's toString.
 */
package com.dalribex.network;

import networking.NetworkResult;

import java.io.IOException;

import okhttp3.Response;

public final class UnexpectedResponseException extends IOException {
    public UnexpectedResponseException(Response response) {
        super(String.format("%s: %s", "Unexpected response", response));
    }

    public UnexpectedResponseException(NetworkResult<?> networkResult) {
        super(String.format("%s: %s", "Unexpected response", networkResult));
    }
}
