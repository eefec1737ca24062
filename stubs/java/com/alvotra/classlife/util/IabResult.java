/*
 * Billing stand-in (Google Play's in-app billing v3 helper set can't be had here): the outcome of
 * a billing operation.
 */
package com.alvotra.classlife.util;

public class IabResult {
    final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.DONE;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
