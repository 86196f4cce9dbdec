/*
 * An empty final class; it declares no fields, constructors or methods.
 */
package com.library.android.core.data.model;

public final class Link {
}
