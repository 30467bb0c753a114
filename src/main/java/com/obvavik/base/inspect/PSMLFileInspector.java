package com.obvavik.base.inspect;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the properties of a document from PSML: its document type (<code>document/@type</code>)
 * and, from <code>documentinfo/uri</code>, its title, document ID, description and labels.
 */
public final class PSMLFileInspector {

  private PSMLFileInspector() {
  }

  /**
   * @param in PSML (closed after reading)
   * @return The properties found: "type", "level", "title", "docid", "description", "labels"; only those
   *         the PSML gives, an empty value when it gives an empty one
   * @throws IOException If it cannot be read or parsed
   */
  public static Map<String, String> inspect(InputStream in) throws IOException {
    Map<String, String> found = new HashMap<>();
    DefaultHandler handler = new DefaultHandler() {
      private boolean documentinfo;
      private boolean uri;
      private StringBuilder text;

      @Override
      public void startElement(String ns, String localName, String qName, Attributes atts) {
        // Only the first document element with a level counts.
        if ("document".equals(localName) && atts.getValue("level") != null) found.putIfAbsent("level", atts.getValue("level"));
        // Only the first document element with a type counts. Because of the else-if chain, a
        // document element is never treated as any of the elements below.
        if ("document".equals(localName) && atts.getValue("type") != null && !found.containsKey("type")) {
          found.put("type", atts.getValue("type"));
        } else if ("documentinfo".equals(localName)) {
          // A uri only counts inside documentinfo.
          this.documentinfo = true;
        } else if (this.documentinfo && "uri".equals(localName)) {
          this.uri = true;
          // Each uri inside documentinfo overwrites title and docid, so the last one given wins.
          if (atts.getValue("title") != null) found.put("title", atts.getValue("title"));
          if (atts.getValue("docid") != null) found.put("docid", atts.getValue("docid"));
        } else if (this.uri && ("description".equals(localName) || "labels".equals(localName))) {
          // Text is gathered until the next end tag.
          this.text = new StringBuilder();
        }
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        if (this.text != null) this.text.append(ch, start, length);
      }

      @Override
      public void endElement(String ns, String localName, String qName) {
        if (this.text != null) {
          // The key is the element's local name, "description" or "labels". Trimming means text
          // made only of whitespace gives an empty value.
          found.put(localName, this.text.toString().trim());
          this.text = null;
        } else if ("uri".equals(localName)) {
          this.uri = false;
        } else if ("documentinfo".equals(localName)) {
          this.documentinfo = false;
        }
      }
    };
    try {
      XMLHelpers.parse(in, handler);
    } catch (FoundationException ex) {
      // Parse failures reach the caller as IOException, with the original as its cause.
      throw new IOException(ex.getMessage(), ex);
    }
    return found;
  }

}
