/*
 * An IOException whose message is "Unexpected status: " followed by the given status.
 */
package com.dalribex.network;

import java.io.IOException;

public final class UnexpectedStatusException extends IOException {
    public UnexpectedStatusException(String status) {
        super(String.format("%s: %s", "Unexpected status", status));
    }
}
