/*
 * Builds an XML alert report. It flags outgoing mail as disabled when the SMTP address setting is
 * empty, adds the incoming mail server's disabled message when there is one, and lists .hprof heap
 * dump files in the parent directory of the context path. getETag builds this XML, recomputes the
 * MD5 only when the text differs from the last cached copy, and leaves the XML in a thread-local.
 * process writes that XML raw through the XMLWriter and rebuilds it when nothing was left.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.MD5;
import com.obvavik.mail.IncomingMailServer;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Alert data such as:
 * <ul>
 *   <li>Mail is disabled</li>
 *   <li>List of heap dumps</li>
 * </ul>
 */
public final class Alerts implements Generator, SingleCheck, Cacheable {

  /**
   * Cached content.
   */
  private transient String cache = null;

  /**
   * Cached md5.
   */
  private transient String md5 = null;

  private final ThreadLocal<String> computed = new ThreadLocal<>();

  /**
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  /**
   * Compute hash code from result of server alerts test.
   *
   * @param req The HTTP servlet request
   *
   * @return the value of the hash code.
   */
  @Override
  public String getETag(GeneratorRequest req) {
    // The XML is rebuilt on every call, but hashing is skipped when it equals the cached text, so
    // two identical reports are hashed once.
    String xml = getXML();
    this.computed.set(xml);
    if (!xml.equals(this.cache)) {
      this.cache = xml;
      this.md5 = MD5.hash(xml);
    }
    return this.md5;
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(GeneratorRequest, GeneratorResponse)
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Covers calls to process on a thread where getETag did not run first.
    String xml = this.computed.get();
    if (xml == null) {
      xml = getXML();
    }
    XMLWriter out = res.getXMLWriter();
    out.writeXML(xml);
  }

  private String getXML() {
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.startObject("alerts");
      // A missing setting defaults to "", so it counts as disabled just like an empty one.
      if (GlobalSettings.getString("smtpServerAddress","").isEmpty()) {
        out.field("outgoing-email-disabled", "true");
      }

      String incomingEmailDisabled = IncomingMailServer.getInstance().getDisabledMessage();
      if (incomingEmailDisabled != null) {
        out.field("incoming-email-disabled-message", incomingEmailDisabled);
      }

      out.startCollection("alerts", OutputPrinter.CollectionOption.JSON_ONLY);
      // The heap dumps are looked for one level above the context path; a context path with no
      // parent gives null and no files are listed.
      File root = new File(Settings.getContextPath()).getParentFile();
      if (root != null && root.exists() && root.isDirectory()) {
        // Case-insensitive suffix match, so "dump.HPROF" is listed too; listFiles can return null
        // on an I/O error, which the next check handles.
        File[] hprofs = root.listFiles((File d, String n) -> n.toLowerCase().endsWith(".hprof"));
        if (hprofs != null)
          for (File file : hprofs) {
            out.writeFile(file,  root, 0,false, (x,f,s) -> {
              x.field("fullpath", f.getAbsolutePath());
            });
          }
      }
      out.endCollection();

      out.endObject();
      // The string is taken before try-with-resources closes the printer, so the returned XML is
      // complete.
      return out.toString();
    }
  }

}
