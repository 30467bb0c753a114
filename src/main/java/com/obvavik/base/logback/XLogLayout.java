/*
 * Turns each logback event into one XML event element string: attributes for logger, time, level
 * and thread, then an XLoggable payload or the formatted message, then any throwable with one
 * level of cause, and the caller location and MDC properties when those options are on. Events
 * marked comment become an XML comment and events marked silent become an empty string. Two static
 * helpers map specific message texts to a level or a skip decision.
 */
package com.obvavik.base.logback;

import ch.qos.logback.classic.spi.ClassPackagingData;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Marker;

/**
 * A XML-based Layout for logback.
 *
 */
public final class XLogLayout extends LayoutBase<ILoggingEvent> {

  /**
   * Whether to output the caller location on the log.
   */
  private boolean location = false;

  /**
   * Whether to output MDC properties on the log.
   */
  private boolean properties = false;

  public XLogLayout() { }

  /**
   * Both flags default to false, so location and MDC output stay off unless set.
   */
  public void setLocationInfo(boolean flag) {
    this.location = flag;
  }

  public boolean getLocationInfo() {
    return this.location;
  }

  public void setProperties(boolean flag) {
    this.properties = flag;
  }

  public boolean getProperties() {
    return this.properties;
  }

  @Override
  public String doLayout(ILoggingEvent event) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    Marker m = event.getMarker();
    // comment markers are written as XML comments, silent markers are dropped
    if (m != null && m.contains("comment"))
      return "<!-- "+event.getFormattedMessage()+" -->\n";
    else if (m != null && m.contains("silent"))
      return "";

    // The event element stays open through every later section and is closed only at the end, so
    // all of them nest inside it.
    xml.openElement("event");
    xml.attribute("logger", event.getLoggerName());
    // Both the raw epoch milliseconds and an ISO 8601 rendering of the same instant are written.
    xml.attribute("timestamp", String.valueOf(event.getTimeStamp()));
    xml.attribute("datetime", ISO8601.format(event.getTimeStamp(), ISO8601.DATETIME));
    xml.attribute("level", event.getLevel().toString());
    xml.attribute("thread", event.getThreadName());
    if (m != null)
      xml.attribute("marker", m.getName());
    // xml payload
    Object[] o = event.getArgumentArray();
    try {
    // The XLoggable path applies only when the single argument is XLoggable; with more arguments
    // or another type, the formatted message is used.
    if (o != null && o.length == 1 && o[0] instanceof XLoggable) {
      XLoggable xlog = (XLoggable)o[0];
      xml.attribute("ticket", xlog.getTicket());
      // START maps to type start and END to complete; any other type writes no type attribute.
      if (xlog.getType() == XLoggable.TYPE.START) xml.attribute("type", "start");
      else if (xlog.getType() == XLoggable.TYPE.END) xml.attribute("type", "complete");
      if (xlog.getGroupID() != null) xml.attribute("groupid", xlog.getGroupID().toString());
      if (xlog.getGroup() != null) xml.attribute("group", xlog.getGroup());
      if (xlog.getUser() != null) xml.attribute("username", xlog.getUser());
      if (xlog.getTitle() != null) xml.attribute("title", xlog.getTitle());
      StringBuilder x = new StringBuilder();
      xlog.toXMLLog(x);
      String message = x.toString();
      // Payload that starts with '<' after leading whitespace is inserted as markup; anything else
      // is written as text directly inside the event element.
      if (isXML(message))
        xml.writeXML(message);
      else
        xml.writeText(x.toString());
    } else {
      String message = event.getFormattedMessage();
      if (isXML(message))
        xml.writeXML(message);
      else {
        // Plain messages go into a message element as CDATA, unlike XLoggable text, which has no
        // wrapper.
        xml.openElement("message");
        xml.writeCDATA(event.getFormattedMessage());
        xml.closeElement();
      }
    }
    } catch (Exception ex) {
      // Any failure while writing the payload is recorded as an error attribute instead of failing
      // the layout, so the event is still returned.
      xml.attribute("error", "Unable to write message: "+ex.getMessage());
    }

    IThrowableProxy tp = event.getThrowableProxy();
    if (tp != null)
      toXML(xml, tp, true);
    // need to output location information
    if (this.location) {
      StackTraceElement[] callerDataArray = event.getCallerData();
      if (callerDataArray != null && callerDataArray.length > 0) {
        // Only the first caller frame, the code that made the logging call, is written.
        StackTraceElement immediateCallerData = callerDataArray[0];
        xml.openElement("locationInfo");
        xml.attribute("class", immediateCallerData.getClassName());
        xml.attribute("method", immediateCallerData.getMethodName());
        xml.attribute("file", immediateCallerData.getFileName());
        xml.attribute("line", immediateCallerData.getLineNumber());
        xml.closeElement();
      }
    }
    // need to output MDC properties?
    if (getProperties()) {
      Map<String, String> propertyMap = event.getMDCPropertyMap();
      if (propertyMap != null && !propertyMap.isEmpty()) {
        xml.openElement("properties");
        // Each MDC entry becomes a data element with name and value attributes; a null or empty
        // map writes no properties element.
        propertyMap.forEach((k, v) -> {
          xml.openElement("data");
          xml.attribute("name", k);
          xml.attribute("value", v);
          xml.closeElement();
        });
        xml.closeElement();
      }
    }
    xml.closeElement();
    return xml.toString();
  }

  /**
   * Returns INFO for three known message texts, two exact matches and one prefix, and the given
   * level otherwise, including when the message is null.
   */
  public static String adjustLevel(String level, @Nullable String message) {
    if (message == null) return level;
    if (message.equals(">> EC.close L1Cache op IS NULL!")
     || message.equals(">> EC.preCommit L1Cache op IS NULL!")
     || message.startsWith("startTLS() failed:"))
      return "INFO";
    return level;
  }

  /**
   * Returns true only for messages starting with the given prefix; null and every other message
   * give false.
   */
  public static boolean ignoreEvent(@Nullable String message) {
    if (message == null) return false;
    if (message.startsWith("Default type for java type of java.math.BigInteger was previously jdbc-type=NUMERIC"))
      return true;
    return false;
  }

  /**
   * Writes the stack trace of the throwable as XML.
   *
   * @param xml        The XML writer to add the stacktrace to.
   * @param proxy      The throwable to print.
   * @param isOriginal Whether this is the original throwable or a cause.
   */
  private static void toXML(XMLStringWriter xml, IThrowableProxy proxy, boolean isOriginal) {
    // The original throwable becomes a throwable element with its cause nested inside as a cause
    // element; the cause is handled with isOriginal false, so its own cause is never written,
    // giving at most two levels.
    StackTraceElementProxy[] steps = proxy.getStackTraceElementProxyArray();
    xml.openElement(isOriginal ? "throwable" : "cause");
    xml.attribute("message", proxy.getMessage());
    for (StackTraceElementProxy step : steps) {
      xml.openElement("step");
      // Code location and version come from logback packaging data and are added only when
      // present.
      ClassPackagingData packaging = step.getClassPackagingData();
      if (packaging != null) {
        String location = packaging.getCodeLocation();
        if (location != null) {
          xml.attribute("location", location);
        }
        String version = packaging.getVersion();
        if (version != null) {
          xml.attribute("version", version);
        }
      }
      // truncate the trace after the first javax.servlet step
      String s = step.toString();
      xml.writeText(XMLUtils.escapeText(s));
      // The matching step is still written in full, followed by '...', and is closed here because
      // the break skips the closeElement below.
      if (s.contains("javax.servlet")) {
        xml.writeText("...");
        xml.closeElement();
        break;
      }
      xml.closeElement();
    }
    IThrowableProxy cause = proxy.getCause();
    if (isOriginal && cause != null) {
      toXML(xml, cause, false);
    }
    xml.closeElement();
  }

  @Override
  public String getContentType() {
    return "application/xml";
  }

  /**
   * Skips leading spaces, newlines and tabs and returns true only if the first other character is
   * '<'; for example "\n <a/>" is true, while "a<b", an empty or all-blank message, and one
   * starting with a carriage return are false.
   */
  private static boolean isXML(String message) {
    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      if (c == '<') return true;
      if (c != ' ' && c != '\n' && c != '\t') return false;
    }
    return false;
  }
}
