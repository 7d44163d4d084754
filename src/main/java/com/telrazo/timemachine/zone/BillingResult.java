/*
 * Pairs a billing response code with a readable message. Only code 0 counts as success, and
 * toString shows both.
 */
package com.telrazo.timemachine.zone;

/**
 * Outcome of a billing request: the store's response code (0 is OK) and a message saying what
 * was done.
 */
public class BillingResult {
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example "Billing set up (response 0)".
        return message + " (response " + response + ")";
    }
}
