package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * An event of the mail log, such as an incoming email rejected or delivered; written to the log
 * (see {@link MailLogHandler}) as
 * <code>&lt;mail direction="incoming|outgoing"&gt;&lt;from/&gt;&lt;recipient/&gt;...&lt;subject/&gt;&lt;message/&gt;&lt;error/&gt;&lt;/mail&gt;</code>.
 */
public final class MailEvent implements XLoggable {

  /**
   * A new random ticket for each event, made when the event is created.
   */
  private final String ticket = UUID.randomUUID().toString();

  private final String direction;

  private final String from;

  private final List<String> recipients;

  private final String subject;

  private final String message;

  private final Throwable error;

  private MailEvent(String direction, String from, Collection<String> recipients, String subject, String message, Throwable error) {
    this.direction = direction;
    this.from = from;
    // Copied so later changes to the caller's collection do not alter the event; null gives no
    // recipients. List.copyOf throws NullPointerException on a null recipient.
    this.recipients = recipients != null ? List.copyOf(recipients) : List.of();
    this.subject = subject;
    this.message = message;
    this.error = error;
  }

  /**
   * @param from       The sender.
   * @param recipients The recipients concerned.
   * @param subject    The subject, <code>null</code> if not known yet.
   * @param message    What happened.
   * @param error      The error, <code>null</code> for none.
   * @return The event of an incoming email.
   */
  public static MailEvent newIncoming(String from, Collection<String> recipients, String subject, String message, Throwable error) {
    return new MailEvent("incoming", from, recipients, subject, message, error);
  }

  /**
   * @param from       The sender.
   * @param recipients The recipients.
   * @param subject    The subject.
   * @param message    What happened.
   * @param error      The error, <code>null</code> for none.
   * @return The event of an outgoing email.
   */
  public static MailEvent newOutgoing(String from, Collection<String> recipients, String subject, String message, Throwable error) {
    return new MailEvent("outgoing", from, recipients, subject, message, error);
  }

  @Override
  public String getTicket() {
    return this.ticket;
  }

  @Override
  public TYPE getType() {
    // Mail events have no type, group ID or group.
    return null;
  }

  @Override
  public Long getGroupID() {
    return null;
  }

  @Override
  public String getGroup() {
    return null;
  }

  /**
   * @return The sender.
   */
  @Override
  public String getUser() {
    return this.from;
  }

  /**
   * @return The subject.
   */
  @Override
  public String getTitle() {
    return this.subject;
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    // The direction is written unescaped; the factories only ever set "incoming" or "outgoing".
    xml.append("<mail direction=\"").append(this.direction).append("\">");
    element(xml, "from", this.from);
    for (String r : this.recipients) element(xml, "recipient", r);
    element(xml, "subject", this.subject);
    element(xml, "message", this.message);
    // Written as the class name and message, for example "java.io.IOException: closed"; an error
    // with no message gives "null" after the colon.
    if (this.error != null) element(xml, "error", this.error.getClass().getName() + ": " + this.error.getMessage());
    xml.append("</mail>");
  }

  private static void element(Appendable xml, String name, String text) throws IOException {
    // A null value writes no element at all, so an unknown subject leaves no subject element.
    if (text == null) return;
    // Only the text is escaped; element names are always constants here.
    xml.append('<').append(name).append('>').append(XMLUtils.escapeText(text)).append("</").append(name).append('>');
  }

  @Override
  public String toString() {
    return this.direction + " mail from " + this.from + " to " + this.recipients + ": " + this.message;
  }

}
