package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's Policy. It keeps only the refusal reason that
 * LicenseChecker hands to its callback.
 */
public interface Policy {
    int NOT_LICENSED = 1;
}
