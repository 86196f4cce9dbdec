/*
 * Declares a final class with no members, state or behavior.
 */
package com.welnelin.unclouded.ui;

public final class EmptyStub {
}
