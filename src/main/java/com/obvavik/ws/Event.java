package com.obvavik.ws;

/**
 * Essential data for an event posted to a channel
 */
interface Event {
  /**
   * Converts an event into the JSON text posted to channel subscribers.
   */
  JsonMessage toMessage();
}
