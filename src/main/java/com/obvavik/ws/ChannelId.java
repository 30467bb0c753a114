package com.obvavik.ws;

/**
 * Identifies a channel by its type and an ID within that type (a URI ID for URI editing).
 *
 * <p>Equal type and ID give equal channel IDs, so a rebuilt ID finds the registered channel.
 *
 * @param type The channel type.
 * @param id   The ID within the type.
 */
public record ChannelId(Channel.Type type, long id) {

  /**
   * The single channel on which recent log events are posted.
   */
  public static final ChannelId RECENT_LOGS = new ChannelId(Channel.Type.LOGS, 0L);

  @Override
  public String toString() {
    // Joins type and ID with "#"; channel IDs with equal type and ID print alike.
    return this.type + "#" + this.id;
  }

}
