/*
 * Plain mutable record that groups a config, links, metadata, tags, string pairs and a timestamp.
 */
package com.library.android.core.data.model;

public final class ItemRecord {
  public Config config;
  public Link[] links;
  public Meta meta;
  public Tag[] tags;
  public StringPair[] pairs;
  public long timestamp;
}
