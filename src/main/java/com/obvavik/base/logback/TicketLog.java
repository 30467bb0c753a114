package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Shows the events of one ticket (a job) in an XML log, a page at a time: element
 * <code>ticket-log</code>.
 *
 * <p>The types that events are included or excluded by are levels ("INFO", "WARN", "ERROR"...)
 * or the type of the event in its job ("start", "complete"), in any case.
 */
public final class TicketLog extends LogViewer {

  private final String ticket;

  /**
   * Lower case, to match the lower-cased level and type of each event.
   */
  private final Set<String> includes = new HashSet<>();

  private final Set<String> excludes = new HashSet<>();

  /**
   * @param log       The log.
   * @param ticket    The ticket.
   * @param groupId   Only the events of this group, <code>null</code> for all groups.
   * @param groupName The name of that group, for events that have no group ID.
   */
  public TicketLog(XLoggerAdaptor log, String ticket, Long groupId, String groupName) {
    super(log, "ticket-log");
    this.ticket = ticket;
    // Compared as a string, since XLogLayout writes groupid with toString().
    String id = groupId != null ? groupId.toString() : null;
    setFilter(e -> {
      if (!ticket.equals(e.attribute("ticket"))) return false;
      // With a group ID, an event passes if its groupid matches, or if it has no groupid and its
      // group name equals groupName. An event with a different groupid never passes, even when its
      // name matches.
      if (id != null && !id.equals(e.attribute("groupid"))
          && (e.attribute("groupid") != null || groupName == null || !groupName.equals(e.attribute("group")))) return false;
      String level = lower(e.attribute("level"));
      String type = lower(e.attribute("type"));
      // Excludes win over includes. With "warn" excluded and "start" included, a start event at
      // WARN is hidden.
      if (this.excludes.contains(level) || this.excludes.contains(type)) return false;
      // With no includes, every event that is not excluded is shown.
      return this.includes.isEmpty() || this.includes.contains(level) || this.includes.contains(type);
    });
  }

  private static String lower(String s) {
    // A missing attribute becomes "", which matches only if "" itself was added.
    return s != null ? s.toLowerCase() : "";
  }

  /**
   * @param type Only events of this type or of other included types are shown.
   */
  public void addIncludeType(String type) {
    // The type must not be null.
    this.includes.add(type.toLowerCase());
  }

  /**
   * @param type Events of this type are not shown.
   */
  public void addExcludeType(String type) {
    this.excludes.add(type.toLowerCase());
  }

  /**
   * @param multipleDays Whether to show the events from the date to today, rather than of the
   *                     date only.
   */
  public void setMultipleDays(boolean multipleDays) {
    multipleDays(multipleDays);
  }

  /**
   * @param page     The page, from 1 (1 if not positive).
   * @param pagesize The number of events in a page (the default if not positive).
   */
  public void setPagination(int page, int pagesize) {
    setPage(page);
    pageSize(pagesize);
  }

  /**
   * @param date The date of the events, in ISO 8601.
   * @throws ParseException If the date is not in ISO 8601.
   */
  public void setDate(String date) throws ParseException {
    setDate(ISO8601.parseAuto(date));
  }

  /**
   * Reads the log, then writes the events: its callers set the ticket log up and write it.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // The log is read again on each call, so the setters must be called before this.
    build();
    super.toXML(xml);
  }

  @Override
  void attributes(XMLWriter xml) throws IOException {
    xml.attribute("ticket", this.ticket);
  }

}
