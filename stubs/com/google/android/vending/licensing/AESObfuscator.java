package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's AESObfuscator. Nothing is cached by the stand-in
 * checker, so there is nothing to obfuscate and the arguments are not kept.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
