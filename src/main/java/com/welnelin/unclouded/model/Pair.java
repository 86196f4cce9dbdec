/*
 * Holds two public mutable strings and has no methods of its own.
 */
package com.welnelin.unclouded.model;

public final class Pair {
    public String first;
    public String second;
}
