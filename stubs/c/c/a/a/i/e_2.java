package c.c.a.a.i;

/**
 * Stand-in for Play services' Task success listener (obfuscated as e_2): hears the result.
 */
public interface e_2<T> {
    void a(T result);
}
