/*
 * Immutable key and value strings, stored exactly as given to the constructor, including null.
 */
package com.library.android.core.data.model;

public final class StringPair {
  public final String key;
  public final String value;

  public StringPair(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
