package com.draviria.utils;

/**
 * Two values held together, e.g. a post parameter's type and content in UrlRequest.
 */
public class Pair<A, B> {
    /**
     * There is no equals or hashCode, so two Pairs match only by identity.
     */
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
