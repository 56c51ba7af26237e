package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: n0() is the status message, null when there is none.
 */
public class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String n0() {
        return message;
    }
}
