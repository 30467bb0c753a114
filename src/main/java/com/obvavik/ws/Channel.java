package com.obvavik.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel used to regroup subscribers.
 *
 * Beware of potential concurrent access issues.
 *
 */
public final class Channel {

  public enum Type {
    URI_EDITING, LOGS
  }

  /**
   * The channel ID.
   */
  private final ChannelId id;

  /**
   * The list of subscribers connected to this channel.
   */
  private final Map<Long, Subscriber<?>> subscribers = new ConcurrentHashMap<>();

  /**
   * Creates a new channel.
   *
   * @param id The ID
   */
  public Channel(ChannelId id) {
    this.id = id;
  }

  /**
   * @return The channel id.
   */
  public ChannelId getId() {
    return this.id;
  }

  /**
   * Subscribes this subscriber to the channel.
   *
   * @param subscriber The subscriber to add to this channel.
   */
  public void subscribe(Subscriber<?> subscriber) {
    // putIfAbsent keeps the first subscriber registered under an ID; a second subscribe with the
    // same connection ID is ignored, not replaced.
    this.subscribers.putIfAbsent(subscriber.getId(), subscriber);
  }

  /**
   * Removes this subscriber from this channel.
   *
   * @param subscriberId The ID of a subscriber to remove from this channel.
   */
  public void unsubscribe(Long subscriberId) {
    // ConcurrentHashMap rejects null keys, so a null ID is dropped here instead of throwing.
    if (subscriberId == null) return;
    this.subscribers.remove(subscriberId);
  }

  /**
   * Posts new messages on this channel.
   *
   * @param message The event to post.
   */
  public void post(JsonMessage message) {
    this.subscribers.forEach((id, subscriber) -> {
      // Locking each subscriber serialises posts to the same subscriber when several threads post
      // on this channel at once.
      synchronized(subscriber) {
        subscriber.post(message);
      }
    });
  }

  /**
   * @return true if there aren't any subscriber in this channel; false otherwise.
   */
  public boolean isEmpty() {
    return this.subscribers.isEmpty();
  }

}
