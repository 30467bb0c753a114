package com.obvavik.ws;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.LoggerFactory;

/**
 * Data for one event: fragment added to edits or removed from edits.
 *
 */
public final class FragmentEditingEvent implements Event {

  private final static ObjectMapper MAPPER = new ObjectMapper();
  static {
    // Ignoring unknown properties lets parse accept client messages carrying extra fields.
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Name of the author, as human text, such as "John Smith".
   */
  private String author;

  /**
   * ID of the author.
   */
  private long authorid = -1L;

  /**
   * ID of the URI being edited.
   */
  private long uriid;

  /**
   * ID of the fragment added to or removed from edits URI.
   */
  private String fragment;

  /**
   * Add/Remove here, to be expanded.
   */
  private String type;

  /**
   * The timestamp of the event
   */
  private String datetime;

  /**
   * ID of the edit record
   */
  private long editid = -1;

  /**
   * Used by Jackson in parse; the datetime defaults to now unless the JSON sets it.
   */
  protected FragmentEditingEvent() {
    this.datetime = ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME);
  }

  /**
   * author, edit, fragment and type must be non-null; author name is "first surname", e.g. "Jane
   * Doe".
   */
  public FragmentEditingEvent(long uriid, String fragment, Member author, XLink edit, String type) {
    this.uriid = uriid;
    this.authorid = author.getId();
    this.fragment = Objects.requireNonNull(fragment);
    this.author = author.getFirstName() + " " + author.getSurname();
    this.editid = edit.getId();
    this.datetime = ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME);
    this.type = Objects.requireNonNull(type);
  }

  public long getUriid() {
    return this.uriid;
  }

  public String getAuthor() {
    return this.author;
  }

  public String getFragment() {
    return this.fragment;
  }

  public String getType() {
    return this.type;
  }

  public long getAuthorid() {
    return this.authorid;
  }

  public void setDatetime(String datetime) {
    this.datetime = datetime;
  }

  public void setFragment(String fragment) {
    // Setters run during parse, so an invalid fragment or type from a client fails parsing.
    if (!LocatorRule.isValidFragmentID(fragment)) throw new IllegalArgumentException("Invalid fragment ID");
    this.fragment = fragment;
  }

  public void setType(String type) {
    // Type must be word characters only, e.g. "add"; null is allowed.
    if (type != null && !type.matches("^\\w+$")) throw new IllegalArgumentException("Invalid type");
    this.type = type;
  }

  public long getEditid() {
    return this.editid;
  }

  public String getDatetime() {
    return this.datetime;
  }

  @Override
  public JsonMessage toMessage() {
    try {
      return new JsonMessage(MAPPER.writer().writeValueAsString(this));
    } catch (Exception ex) {
      // Serialisation failures become unchecked so callers of toMessage need no exception
      // handling.
      throw new IllegalStateException(ex);
    }
  }

  public static FragmentEditingEvent parse(String json) {
    try {
      // Validation errors thrown by setters surface here as IOException subclasses, so parse
      // returns null rather than throwing.
      return MAPPER.readValue(json, FragmentEditingEvent.class);
    } catch (IOException ex) {
      LoggerFactory.getLogger(FragmentEditingEvent.class.getName())
          .warn("Unable to parse event: {}", ex.getMessage());
    }
    return null;
  }

}
