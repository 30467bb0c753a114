package com.obvavik.ws;

/**
 * A subscriber is a processor that is attached to a channel and
 * it receives posted events.
 *
 * @param <T> An endpoint.
 */
public class Subscriber<T extends Endpoint> {

  private final T endpoint;

  public Subscriber(T endpoint) {
    this.endpoint = endpoint;
  }

  public long getId() {
    return this.endpoint.getConnectionId();
  }

  /**
   * Post one event message, data and action, synchronously.
   */
  public void post(JsonMessage message) {
    this.endpoint.post(message);
  }

}
