/*
 * Holds one relation between two orders, identified by a numeric trueid, with a source and a
 * target unique id, either of which may be null.
 */
package com.selsavio.model;

import org.jetbrains.annotations.Nullable;

public class OrderRelationWithTrueId {
  private long trueid;
  private String orderUniqueId;
  private String fromUniqueId;
  private String toUniqueId;

  public OrderRelationWithTrueId(long trueid, @Nullable String fromUniqueId, @Nullable String toUniqueId) {
    this.trueid = trueid;
    this.fromUniqueId = fromUniqueId;
    this.toUniqueId = toUniqueId;
  }

  public long getTrueid() {
    return trueid;
  }

  public String getFromUniqueId() {
    return fromUniqueId;
  }

  public String getToUniqueId() {
    return toUniqueId;
  }

  @Override
  public String toString() {
    // A missing unique id prints as null, for example "12 null B".
    return getTrueid() + " " + getFromUniqueId() + " " + getToUniqueId();
  }
}
