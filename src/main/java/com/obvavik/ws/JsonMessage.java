/*
 * Wraps an already serialized JSON string; toString returns it unchanged, and a null string is
 * rejected at construction.
 */
package com.obvavik.ws;

import java.util.Objects;

/**
 * A Json message.
 *
 * Immutable
 *
 */
public class JsonMessage {

  private final String json;

  public JsonMessage(String json) {
    this.json = Objects.requireNonNull(json);
  }

  @Override
  public String toString() {
    return this.json;
  }

}
