package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's ServerManagedPolicy. There is no licence server to
 * manage a response from, so it holds nothing.
 */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
