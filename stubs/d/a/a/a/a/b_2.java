package d.a.a.a.a;

/**
 * Replacement for the floating-head library's listener (obfuscated as b_2), heard by
 * ClipboardService from c_2.
 */
public interface b_2 {
    /** The head was dropped on the trash; the manager has already taken its views away. */
    void a();

    /** A drag ended: whether the head settled at the left side, and its window position. */
    void a(boolean isAtLeft, int x, int y);
}
