/*
 * Unchecked exception for client failures, so callers need not declare it; its constructors mirror
 * RuntimeException.
 */
package com.pelrafen.an.api;

public class AxxonClientException extends RuntimeException {

    public AxxonClientException() {
    }

    public AxxonClientException(String message) {
        super(message);
    }

    public AxxonClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AxxonClientException(Throwable cause) {
        super(cause);
    }
}
