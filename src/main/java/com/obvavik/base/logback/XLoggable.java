package com.obvavik.base.logback;

import java.io.IOException;

/**
 * An object written to an XML log as an event of its own, by {@link XLogLayout}: it gives the
 * event its ticket, type, group, user and title, and its content as XML.
 */
public interface XLoggable {

  /**
   * The place of an event in the job of its ticket.
   */
  enum TYPE {

    /** The event starts the job. */
    START,

    /** The event ends the job. */
    END,

    /** The event tells that the job is still going. */
    PING
  }

  /**
   * @return The ticket, the job the event belongs to; never <code>null</code>.
   */
  String getTicket();

  /**
   * @return The type of event, <code>null</code> for an event in the course of the job.
   */
  TYPE getType();

  /**
   * @return The ID of the group, <code>null</code> for none.
   */
  Long getGroupID();

  /**
   * @return The name of the group, <code>null</code> for none.
   */
  String getGroup();

  /**
   * @return The username of the user, <code>null</code> for none.
   */
  String getUser();

  /**
   * @return The title of the event, <code>null</code> for none.
   */
  String getTitle();

  /**
   * Appends the content of the event, as XML (or as text, which is then escaped).
   *
   * @param xml Where to append it.
   * @throws IOException If it cannot be appended.
   */
  void toXMLLog(Appendable xml) throws IOException;

}
