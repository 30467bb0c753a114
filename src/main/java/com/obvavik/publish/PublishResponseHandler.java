package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the response of the publish engine to a request about a job.
 *
 * <p>The response is XML; each <code>publish</code> element in it is a message about a job, with the
 * child elements of {@link PublishLogMessage#toXML()} (type, jobid, groupid, username, started,
 * uripath, target, message, stacktrace) and optionally <code>group</code> (the group name) and
 * <code>progress</code>. Each message is logged to the publish log (level by its type), kept in
 * order, and brings the job's details in {@link PublishJobs} up to date.
 */
public final class PublishResponseHandler {

  private final PublishLogger logger;

  /** The job the request was about, for the messages that do not name one. */
  private final String jobID;

  /**
   * A Stack iterates from the bottom, so parse writes the messages in the order of the response.
   */
  private final Stack<PublishLogMessage> messages = new Stack<>();

  /**
   * @param logger The log the messages go to.
   * @param jobID  The ID of the job the request was about, may be <code>null</code>.
   */
  public PublishResponseHandler(PublishLogger logger, String jobID) {
    this.logger = logger;
    this.jobID = jobID;
  }

  /**
   * @param response The response of the engine.
   * @return The messages read, as XML: a <code>publish-response</code> element holding them.
   *
   * @throws SAXException If the response is not well-formed XML.
   */
  public String parse(String response) throws SAXException {
    read(response);
    StringBuilder xml = new StringBuilder("<publish-response>");
    for (PublishLogMessage msg : this.messages) xml.append(msg.toXML());
    return xml.append("</publish-response>").toString();
  }

  /**
   * @param response The response of the engine.
   * @param out      Where the messages read are printed, as the object <code>publish-response</code>.
   *
   * @throws SAXException If the response is not well-formed XML.
   */
  public void parse(String response, UniversalPrinter out) throws SAXException {
    read(response);
    out.startObject("publish-response");
    out.startCollection("messages", OutputPrinter.CollectionOption.JSON_ONLY);
    for (PublishLogMessage msg : this.messages) {
      out.startObject("publish");
      out.optionalField("type", msg.getEventType());
      out.optionalField("jobid", msg.getJobid());
      if (msg.getGroupID() != null) out.field("groupid", msg.getGroupID());
      out.optionalField("group", msg.getGroup());
      out.optionalField("username", msg.getUsername());
      if (msg.getStarted() != -1) out.field("started", msg.getStarted());
      out.optionalField("uripath", msg.getUripath());
      out.optionalField("target", msg.getTarget());
      out.optionalField("progress", msg.getProgress());
      if (msg.getContent() != null) out.field("message", msg.getContent(), OutputPrinter.FieldOption.XML_COPY);
      out.optionalField("stacktrace", msg.getStacktrace());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * @return The messages read, in the order of the response (the last on top).
   */
  public Stack<PublishLogMessage> getMessages() {
    return this.messages;
  }

  private void read(String response) throws SAXException {
    NodeList list;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A DOCTYPE in the response makes parsing fail with SAXException, and no external DTD is
      // fetched.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      // Matches publish elements at any depth, in document order.
      list = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response))).getElementsByTagName("publish");
    } catch (ParserConfigurationException | IOException ex) {
      // Setup and read errors are wrapped as SAXException, so callers handle a single exception
      // type.
      throw new SAXException(ex.getMessage(), ex);
    }
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      // A jobid in the message takes precedence over the job the handler was made for.
      String jobid = text(e, "jobid");
      @SuppressWarnings("deprecation")
      PublishLogMessage msg = new PublishLogMessage(text(e, "type"), text(e, "target"), jobid != null ? jobid : this.jobID,
          text(e, "groupid"), text(e, "group"));
      msg.setUser(text(e, "username"));
      String started = text(e, "started");
      // The start is set only from an all-digit value; otherwise it stays unset, which is tested
      // as -1. A digit string too long for a long throws NumberFormatException.
      if (started != null && started.matches("\\d+")) msg.setStarted(Long.parseLong(started));
      msg.setURIPath(text(e, "uripath"));
      msg.setProgress(text(e, "progress"));
      msg.setStacktrace(text(e, "stacktrace"));
      Element content = child(e, "message");
      // The message keeps its inner markup, while the job details get only its trimmed text.
      if (content != null) msg.setContent(innerXML(content));
      this.messages.push(msg);
      log(msg);
      synchronise(msg, content == null ? null : content.getTextContent().trim());
    }
  }

  private void log(PublishLogMessage msg) {
    String type = msg.getEventType();
    // Types are compared case-sensitively. Any other type, including null, is logged as info.
    if ("error".equals(type) || "fail".equals(type)) this.logger.error(msg);
    else if ("warn".equals(type) || "warning".equals(type) || "cancel".equals(type)) this.logger.warn(msg);
    else this.logger.info(msg);
  }

  /** Brings the details of the message's job up to date. */
  private static void synchronise(PublishLogMessage msg, String text) {
    // With no job ID, from the message or the handler, the job details are not touched.
    if (msg.getJobid() == null) return;
    PublishJobDetails job = PublishJobs.getJob(msg.getJobid());
    if (job == null) {
      // A job seen for the first time starts at the message's start time, or now if there is none.
      long started = msg.getStarted() != -1 ? msg.getStarted() : System.currentTimeMillis();
      job = new PublishJobDetails(msg.getJobid(), started, msg.getUripath(), msg.getUsername(), msg.getGroup());
    }
    // A null type or empty text keeps the job's previous status or message.
    if (msg.getEventType() != null) job.setCurrentStatus(msg.getEventType());
    if (text != null && !text.isEmpty()) job.setCurrentMessage(text);
    PublishJobs.synchroniseJob(job);
  }

  private static Element child(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only direct children are searched, and the first match wins.
      if (n instanceof Element e && name.equals(e.getTagName())) return e;
    }
    return null;
  }

  private static String text(Element parent, String name) {
    Element e = child(parent, name);
    // An element with no text gives "", while a missing one gives null.
    return e == null ? null : e.getTextContent().trim();
  }

  /** The content of the element as XML. */
  private static String innerXML(Element e) throws SAXException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter xml = new StringWriter();
      // Each child node is written separately with no XML declaration, so text and elements join
      // in their original order.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        t.transform(new DOMSource(n), new StreamResult(xml));
      }
      return xml.toString().trim();
    } catch (TransformerException ex) {
      throw new SAXException(ex.getMessage(), ex);
    }
  }

}
