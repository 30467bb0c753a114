/*
 * Holds one log record and turns it into a JSON message for posting on a channel.
 */
package com.obvavik.ws;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Memento of a log event.
 */
public final class LogEvent implements Event {

  private String datetime;
  private String level;
  private String logger;
  private String message;
  private long   timestamp;
  private String throwable;

  private LogEvent() {
  }

  /**
   * Values are stored as given; none is checked, and nulls are allowed.
   */
  public LogEvent(String datetime, String level, String logger, String message, long timestamp, String throwable) {
    this.datetime = datetime;
    this.level = level;
    this.logger = logger;
    this.message = message;
    this.timestamp = timestamp;
    this.throwable = throwable;
  }

  public String getDatetime() {
    return this.datetime;
  }

  public String getLevel() {
    return this.level;
  }

  public String getLogger() {
    return this.logger;
  }

  public String getMessage() {
    return this.message;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public String getThrowable() {
    return this.throwable;
  }

  @Override
  public JsonMessage toMessage() {
    // A new ObjectMapper per call serializes the six getters, so the message has datetime, level,
    // logger, message, timestamp and throwable keys; any serialization failure surfaces as an
    // IllegalStateException.
    ObjectMapper mapper = new ObjectMapper();
    try {
      return new JsonMessage(mapper.writer().writeValueAsString(this));
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

}
