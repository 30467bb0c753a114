package com.obvavik.base.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An incoming email as {@link MessageHandler} read it: its text and XHTML contents and the
 * attachments it stored.
 */
public final class MessageReceived {

  /**
   * One entry per text part, preceded by the recipient headers when given.
   */
  private final List<String> textContents = new ArrayList<>();

  /**
   * Null until an HTML part is read.
   */
  private String xhtml;

  /** The user titles (original file names) of the stored attachments, by path of their URI. */
  private final Map<String, String> attachments = new LinkedHashMap<>();

  private boolean preserve;

  private boolean announce;

  /**
   * The adders are package-private, so only this package fills the email in; other callers only
   * read it.
   */
  void addTextContent(String text) {
    this.textContents.add(text);
  }

  void setXHTMLMailPart(String xhtml) {
    this.xhtml = xhtml;
  }

  /**
   * A second attachment at the same path would replace the title. MessageHandler numbers files so
   * that paths differ.
   */
  void addAttachment(String path, String userTitle) {
    this.attachments.put(path, userTitle);
  }

  /**
   * @return The text parts of the email, in order
   */
  public Iterator<String> getTextContents() {
    return this.textContents.iterator();
  }

  /**
   * @return The HTML part of the email, <code>null</code> if it has none
   */
  public String getXHTMLMailPart() {
    return this.xhtml;
  }

  /**
   * @return Whether attachments were stored
   */
  public boolean hasAttachments() {
    return !this.attachments.isEmpty();
  }

  /**
   * @return The paths of the URIs of the stored attachments
   */
  public Iterator<String> getAttachmentURIs() {
    return this.attachments.keySet().iterator();
  }

  /**
   * @param path The path of the URI of an attachment
   * @return Its original file name, <code>null</code> if unknown
   */
  public String getAttachmentUserTitle(String path) {
    return this.attachments.get(path);
  }

  /**
   * @return The attachments scanned for malware: none, as this server has no malware scanner
   */
  public List<File> getScannedFiles() {
    return List.of();
  }

  /**
   * @param preserve Whether the email was sent to a preserving address (<code>--preserve</code>)
   */
  public void setPreserve(boolean preserve) {
    this.preserve = preserve;
  }

  /**
   * @return Whether the email was sent to a preserving address
   */
  public boolean isPreserve() {
    return this.preserve;
  }

  /**
   * @param announce Whether the email was sent to an announcing address (<code>--announce</code>)
   */
  public void setAnnounce(boolean announce) {
    this.announce = announce;
  }

  /**
   * @return Whether the email was sent to an announcing address
   */
  public boolean isAnnounce() {
    return this.announce;
  }

}
