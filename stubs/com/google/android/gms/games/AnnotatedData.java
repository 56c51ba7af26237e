package com.google.android.gms.games;

/**
 * Stand-in for Play Games' AnnotatedData: a() (obfuscated name) is the data loaded.
 */
public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T a() {
        return data;
    }
}
