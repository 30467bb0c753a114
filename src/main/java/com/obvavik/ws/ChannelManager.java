package com.obvavik.ws;

import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the lifecycle of channels and posting of messages.
 *
 * Beware of potential concurrent access issues.
 *
 */
public final class ChannelManager {

  /**
   * List of existing channels in the application.
   */
  private final Map<ChannelId, Channel> channels = new ConcurrentHashMap<>();

  /**
   * A singleton of the channel manager.
   */
  private static final ChannelManager SINGLETON = new ChannelManager();

  /**
   * @return The channel manager.
   */
  public static ChannelManager get() {
    return SINGLETON;
  }

  /**
   * Creates a new channel manager.
   */
  private ChannelManager() {
    // Singleton
  }

  /**
   * Get a channel id of the specific type, from an ID if there isn't an existing channel
   * with the specified id.
   *
   * @param type The channel type.
   * @param id   The channel id.
   *
   * @return The actual ChannelId instance being used.
   */
  public ChannelId getId(Channel.Type type, long id) {
    // ChannelId is rebuilt from type and ID and used as a map key, so lookups depend on its
    // equality; returning the registered instance lets callers share the one already in the map.
    ChannelId channelId = new ChannelId(type, id);
    Channel channel = this.channels.get(channelId);
    return channel != null ? channel.getId() : channelId;
  }

  /**
   * Register a new channel.
   *
   * @param id The channel id.
   *
   * @return The new channel or the existing channel with that ID.
   */
  public Channel register(ChannelId id) {
    // computeIfAbsent makes concurrent registrations of the same ID end up with a single channel.
    return channels.computeIfAbsent(id, Channel::new);
  }

  /**
   * Register a new channel and subscribe a user to it.
   *
   * @param id         The ID of the channel to register.
   * @param subscriber The subscriber to add to the channel.
   *
   * @return The new channel subscribed to.
   */
  public Channel registerAndSubscribe(ChannelId id, Subscriber<?> subscriber) {
    // The channel may be removed by another thread between register and subscribe, leaving the
    // subscriber on a channel no longer in the map.
    Channel channel = register(id);
    channel.subscribe(subscriber);
    return channel;
  }

  /**
   * Unregister an existing channel.
   *
   * @param id The channel id.
   *
   * @return The channel unregistered or null if this channel wasn't there.
   */
  public Channel unregister(ChannelId id) {
    return channels.remove(id);
  }

  /**
   * Returns a channel.
   *
   * @param id The channel id.
   *
   * @return the channel, if present, or null.
   */
  public Channel getChannel(ChannelId id) {
    return this.channels.get(id);
  }

  /**
   * Posts a message to a channel.
   *
   * @param id    The channel ID.
   * @param event The event to post.
   */
  public void post(ChannelId id, Event event) {
    Channel channel = this.channels.get(id);
    if (channel != null) {
      channel.post(event.toMessage());
    }
  }

  /**
   * Removes a subscriber from the channel.
   *
   * @param channelId    The channel ID.
   * @param subscriberId The subscriber ID to remove from the channel.
   */
  public void unsubscribe(ChannelId channelId, Long subscriberId) {
    // A null key would make the concurrent map throw; endpoints that never got a channel call this
    // with null on close.
    if (channelId == null) return;

    Channel channel = this.channels.get(channelId);
    if (channel != null) {
      channel.unsubscribe(subscriberId);
      // Channels are dropped once their last subscriber leaves, so a later post to that ID finds
      // nothing until someone registers again.
      if (channel.isEmpty()) {
        this.channels.remove(channelId);
      }
    }
  }

  /**
   * Post new fragment editing event add/remove
   *
   * @param uriid    URI ID
   * @param fragment Fragment ID
   * @param author   Event author
   * @param edit     The edit record
   * @param event    Type of event, e.g "add"
   */
  public void publishFragmentEvent(long uriid, String fragment, Member author, XLink edit, String event) {
    // Posting only builds the event when someone is listening; with no channel the event is
    // silently discarded.
    Channel channel = this.channels.get(new ChannelId(Channel.Type.URI_EDITING, uriid));
    if (channel != null) {
      channel.post(new FragmentEditingEvent(uriid, fragment, author, edit, event).toMessage());
    }
  }

}
