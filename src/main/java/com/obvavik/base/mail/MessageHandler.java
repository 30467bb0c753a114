package com.obvavik.base.mail;

import com.obvavik.base.rule.URIRule;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an incoming email: its text and HTML parts, without the quoted message of a reply or the
 * footer of the sender's organization, and stores its attachments as files of the documents
 * folder, under the attachments folder of the group.
 */
public final class MessageHandler {

  /** Where a reply quotes the message it replies to, in text. */
  private static final Pattern TEXT_QUOTE = Pattern.compile("(?m)^(>|On .+ wrote:\\s*$|-+ ?Original Message ?-+)");

  /** Where a reply quotes the message it replies to, in HTML. */
  private static final Pattern HTML_QUOTE = Pattern.compile("(?i)<blockquote|-+ ?Original Message ?-+");

  /** A reference to an embedded part in HTML. */
  private static final Pattern CID = Pattern.compile("cid:([^\"'\\s>]+)");

  private final String attachmentGroupDir;
  private final boolean preserve;
  private final boolean isReply;
  private final boolean ignoreAttachments;
  /**
   * Only compared with embedded parts.
   */
  private final Long ignoreSize;
  private final long maxSize;
  private boolean stripFooter;
  private String footerStart;
  /**
   * Empty until setURIDetails is called, in which case embedded parts are linked by path alone.
   */
  private String urlBase = "";

  /**
   * @param attachmentGroupDir The folder of the attachments in the documents folder, ending with a
   *                           separator; <code>null</code> to store none
   * @param preserve           Whether to keep the message whole (no quote or footer stripped)
   * @param isReply            Whether the email replies to a comment, so its quote is stripped
   * @param ignoreAttachments  Whether to store no attachment
   * @param ignoreSize         The size below which embedded (inline) attachments are not stored,
   *                           <code>null</code> to store them all
   * @param maxSize            The largest attachment stored, in bytes
   */
  public MessageHandler(String attachmentGroupDir, boolean preserve, boolean isReply, boolean ignoreAttachments,
      Long ignoreSize, long maxSize) {
    this.attachmentGroupDir = attachmentGroupDir;
    this.preserve = preserve;
    this.isReply = isReply;
    this.ignoreAttachments = ignoreAttachments;
    this.ignoreSize = ignoreSize;
    this.maxSize = maxSize;
  }

  /**
   * @param strip       Whether to strip the footer
   * @param footerStart The text the footer starts with
   */
  public void setFooterDetails(boolean strip, String footerStart) {
    this.stripFooter = strip;
    this.footerStart = footerStart;
  }

  /**
   * Sets the website the attachments are stored in, so that the HTML can link to the embedded
   * parts it shows.
   *
   * @param scheme The scheme of the documents
   * @param host   The host of the documents
   * @param port   The port of the documents
   * @param db     The database
   */
  public void setURIDetails(String scheme, String host, int port, Database db) {
    this.urlBase = URLs.asString(scheme, host, port, "");
  }

  /**
   * @param message The email
   * @param headers The recipients to show before the contents (To and CC lines), may be empty
   * @return The email read
   * @throws MessagingException If the email cannot be read
   * @throws IOException        If the email cannot be read or an attachment stored
   */
  public MessageReceived handleMessage(MimeMessage message, String headers) throws MessagingException, IOException {
    MessageReceived received = new MessageReceived();
    // The headers go first, so they come before every text part read from the email.
    if (!Strings.isEmpty(headers)) received.addTextContent(headers.strip());
    read(message, received);
    // The quote and footer are stripped from the HTML only once all parts are read, because store
    // may still rewrite its cid references.
    String html = received.getXHTMLMailPart();
    if (html != null) {
      // Keeps what comes before the first blockquote or "Original Message" line. With no match,
      // the HTML is unchanged.
      if (!this.preserve && this.isReply) html = cut(html, HTML_QUOTE.matcher(html));
      if (!this.preserve && this.stripFooter && !Strings.isEmpty(this.footerStart) && html.contains(this.footerStart))
        html = html.substring(0, html.indexOf(this.footerStart));
      // The headers are escaped, so a '<' in an address is not read as markup.
      if (!Strings.isEmpty(headers)) html = "<pre>" + XMLUtils.escapeText(headers) + "</pre>" + html;
      received.setXHTMLMailPart(html);
    }
    return received;
  }

  private void read(Part part, MessageReceived received) throws MessagingException, IOException {
    String filename = part.getFileName();
    // A part counts as an attachment when it says so or merely has a file name. A named text or
    // HTML part is therefore stored rather than read as content.
    boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || filename != null;
    if (part.isMimeType("multipart/*")) {
      Multipart multi = (Multipart) part.getContent();
      // Nested multiparts are read depth first, so text parts are added in the order the email
      // gives them.
      for (int i = 0; i < multi.getCount(); i++) read(multi.getBodyPart(i), received);
    } else if (!attachment && part.isMimeType("text/plain")) {
      String text = (String) part.getContent();
      if (!this.preserve && this.isReply) text = cut(text, TEXT_QUOTE.matcher(text));
      if (!this.preserve && this.stripFooter && !Strings.isEmpty(this.footerStart) && text.contains(this.footerStart))
        text = text.substring(0, text.indexOf(this.footerStart));
      received.addTextContent(text.strip());
    } else if (!attachment && part.isMimeType("text/html") && received.getXHTMLMailPart() == null) {
      received.setXHTMLMailPart((String) part.getContent());
    } else if (attachment) {
      store(part, filename, received);
    }
  }

  private void store(Part part, String filename, MessageReceived received) throws MessagingException, IOException {
    // A part with a content ID counts as embedded even without an inline disposition.
    String cid = part instanceof MimeBodyPart mbp ? mbp.getContentID() : null;
    boolean embedded = cid != null || Part.INLINE.equalsIgnoreCase(part.getDisposition());
    if (this.ignoreAttachments || this.attachmentGroupDir == null) return;
    // Any character other than a letter, digit, underscore, dot or hyphen becomes '_', e.g. "my
    // file(1).pdf" gives "my_file_1_.pdf".
    String name = Strings.isEmpty(filename) ? "attachment" : filename.replaceAll("[^\\w.\\-]", "_");
    String folder = GlobalSettings.getSitePrefix() + '/' + this.attachmentGroupDir.replace(File.separatorChar, '/');
    String path = folder + name;
    // An existing file is not overwritten: the name gets a prefix 1_, 2_, ... until it is free,
    // e.g. report.pdf, then 1_report.pdf.
    for (int i = 1; new File(URIRule.getRealPath(Settings.getContextPath(), path)).exists(); i++) path = folder + i + '_' + name;
    File file = new File(URIRule.getRealPath(Settings.getContextPath(), path));
    file.getParentFile().mkdirs();
    try (InputStream in = part.getInputStream()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // The size is known only once written, so a part larger than maxSize, or an embedded part
    // smaller than ignoreSize, is deleted afterwards and not listed.
    if (file.length() > this.maxSize || embedded && this.ignoreSize != null && file.length() < this.ignoreSize) {
      Files.delete(file.toPath());
      return;
    }
    // The original name is kept as the title; it is null if the part had none.
    received.addAttachment(path, filename);
    String html = received.getXHTMLMailPart();
    if (cid != null && html != null) {
      // A Content-ID header is wrapped in angle brackets, which a cid: reference in HTML omits.
      String ref = cid.replaceAll("^<|>$", "");
      // quoteReplacement makes replaceAll take a '$' or '\' in the URL literally.
      String url = Matcher.quoteReplacement(this.urlBase + path);
      // Other cid references are put back as they were, so only this part's links change.
      received.setXHTMLMailPart(CID.matcher(html).replaceAll(r -> r.group(1).equals(ref) ? url : Matcher.quoteReplacement(r.group())));
    }
  }

  /**
   * Cuts at the first match; text without one is returned whole.
   */
  private static String cut(String text, Matcher quote) {
    return quote.find() ? text.substring(0, quote.start()) : text;
  }

}
