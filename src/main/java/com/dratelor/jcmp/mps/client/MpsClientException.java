/*
 * Unchecked exception whose three constructors pass nothing, a message, or a message and cause to
 * RuntimeException.
 */
package com.dratelor.jcmp.mps.client;

public class MpsClientException extends RuntimeException {
    public MpsClientException() {
    }

    public MpsClientException(String message) {
        super(message);
    }

    public MpsClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
