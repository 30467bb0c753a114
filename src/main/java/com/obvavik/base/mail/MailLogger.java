package com.obvavik.base.mail;

import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Logs the {@link MailEvent}s of incoming and outgoing mail to the mail log (read back by
 * {@link com.obvavik.base.logback.MailLogHandler}), and keeps the recent bounces: incoming mail
 * refused because its recipient is not a valid address.
 */
public final class MailLogger {

  /** The mail log. */
  private static final XLoggerAdaptor LOG = new XLoggerAdaptor("Mail");

  /** The most bounces kept. */
  private static final int MAX_BOUNCES = 500;

  /** The bounces by sender and recipient, least recent first. */
  private static final Map<List<String>, Bounce> BOUNCES = new LinkedHashMap<>(16, 0.75f, true) {
    private static final long serialVersionUID = 1L;
    @Override
    protected boolean removeEldestEntry(Map.Entry<List<String>, Bounce> eldest) {
      // Called after each put. With access order, the entry removed is the one least recently read
      // or written, so at most 500 bounces are kept.
      return size() > MAX_BOUNCES;
    }
  };

  /**
   * count is the number of refusals for this sender and recipient; last is the time of the latest,
   * in epoch milliseconds.
   */
  private record Bounce(String from, String recipient, int count, long last) {
  }

  private MailLogger() {
  }

  /**
   * @param event The event to log at level INFO
   */
  public static void logInfo(MailEvent event) {
    LOG.info(event);
  }

  /**
   * @param event The event to log at level WARN
   */
  public static void logWarn(MailEvent event) {
    LOG.warn(event);
  }

  /**
   * @param event The event to log at level ERROR
   */
  public static void logError(MailEvent event) {
    LOG.error(event);
  }

  /**
   * Records an incoming email refused for an invalid recipient, and logs it.
   *
   * @param from      The sender
   * @param recipient The invalid recipient
   */
  public static void bounce(String from, String recipient) {
    synchronized (BOUNCES) {
      // String.valueOf turns a null sender or recipient into "null", so the key never holds null
      // (List.of rejects null elements). The record still keeps the null itself.
      List<String> key = List.of(String.valueOf(from), String.valueOf(recipient));
      // Under access order, get already moves the entry to the end. The put replaces it with the
      // count one higher, e.g. a third bounce from the same pair stores count 3.
      Bounce b = BOUNCES.get(key);
      BOUNCES.put(key, new Bounce(from, recipient, b == null ? 1 : b.count() + 1, System.currentTimeMillis()));
    }
    // The event is logged outside the lock, so writing the log does not block other bounces.
    logWarn(MailEvent.newIncoming(from, Set.of(String.valueOf(recipient)), null, "Invalid recipient", null));
  }

  /**
   * Writes the recent bounces, most recent first, as
   * <code>&lt;bounces&gt;&lt;bounce from="" recipient="" count="" last=""/&gt;...&lt;/bounces&gt;</code>.
   *
   * @param xml The XML writer
   * @throws IOException If it cannot be written
   */
  public static void logBounces(XMLWriter xml) throws IOException {
    List<Bounce> bounces;
    synchronized (BOUNCES) {
      // The values are copied under the lock so the XML is written from a snapshot. Iterating the
      // map while another thread records a bounce could throw ConcurrentModificationException.
      bounces = new ArrayList<>(BOUNCES.values());
    }
    xml.openElement("bounces", !bounces.isEmpty());
    // The map is least recent first, so reversing it gives most recent first.
    for (Bounce b : bounces.reversed()) {
      xml.openElement("bounce");
      // A null sender or recipient gets no attribute rather than the text "null".
      if (b.from() != null) xml.attribute("from", b.from());
      if (b.recipient() != null) xml.attribute("recipient", b.recipient());
      xml.attribute("count", b.count());
      xml.attribute("last", ISO8601.DATETIME.format(b.last()));
      xml.closeElement();
    }
    xml.closeElement();
  }

}
