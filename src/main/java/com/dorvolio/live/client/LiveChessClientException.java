/*
 * Unchecked exception for live chess client failures. Besides the usual message and cause
 * constructors, it can carry a FailureDetails object, which none of the constructors set.
 */
package com.dorvolio.live.client;

/**
 * Live Chess Client Exception.
 */
public class LiveChessClientException extends RuntimeException {

    /**
     * Stays null until setFailureDetails is called after construction.
     */
    private FailureDetails failureDetails;

    public LiveChessClientException() {
    }

    public LiveChessClientException(String message) {
        super(message);
    }

    public LiveChessClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public LiveChessClientException(Throwable cause) {
        super(cause);
    }

    public FailureDetails getFailureDetails() {
        return failureDetails;
    }

    public void setFailureDetails(FailureDetails failureDetails) {
        this.failureDetails = failureDetails;
    }
}
