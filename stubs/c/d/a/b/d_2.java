package c.d.a.b;

/**
 * Stand-in for the OneDrive picker's factory (obfuscated as d_2): a(appId) makes a picker.
 */
public class d_2 {
    public static a_2 a(String appId) {
        return new a_2();
    }
}
