package c.d.a.b;

/**
 * Stand-in for the OneDrive picker's link type (obfuscated as c_2); the stand-in's links are
 * file:// links to a copy on this device.
 */
public enum c_2 {
    DownloadLink
}
