package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Scope: an access scope named by its URI, equal to any Scope with the
 * same URI.
 */
public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && uri.equals(((Scope) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
