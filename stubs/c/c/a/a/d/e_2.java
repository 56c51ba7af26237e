package c.c.a.a.d;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (obfuscated as e_2). The stand-in services are
 * part of the app, so b(Context) always answers 0, "available".
 */
public class e_2 {
    private static final e_2 instance = new e_2();

    public static e_2 a() {
        return instance;
    }

    public int b(Context context) {
        return 0;
    }
}
