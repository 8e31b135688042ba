package com.selsavio.events;

/**
 * Event class for passing events around in the system for interested listeners
 */
public abstract class Event {
  /**
   * Source of the event - ie the owner
   */
  protected Object source;

  /**
   * State of completion
   */
  public boolean done;

  /**
   * Time when the event was created
   */
  private final long createdAt;

  /**
   * @param source the source of the event
   */
  public Event(Object source) {
    this.source = source;
    // Creation time is stamped once here from the wall clock and is final, so changing the source
    // later keeps the original time.
    this.createdAt = System.currentTimeMillis();
    // Every event starts not done; the public field is flipped by whoever handles it.
    this.done = false;
  }

  /**
   * @return the source of the event (the firer)
   */
  public Object getSource() {
    return source;
  }

  /**
   * @param source the new source of the event
   */
  public void setSource(Object source) {
    this.source = source;
  }

  /**
   * @return Event creation time in milliseconds
   */
  public long getCreatedAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    return String.format("%s", this.getClass());
  }
}
