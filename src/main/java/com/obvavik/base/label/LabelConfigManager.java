package com.obvavik.base.label;

import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and saves the label configuration of templates: the file <code>config/label-config.xml</code>
 * of a template, found in the template, then its parent projects' templates, then the default
 * template (see {@link LabelConfig} for its form).
 */
public final class LabelConfigManager {

  /** The path of the label configuration in a template. */
  private static final String PATH = "config/label-config.xml";

  private LabelConfigManager() {
  }

  /**
   * @param template The name of the template, <code>null</code> for the default
   * @return Its label configuration, with no labels if no template has a file
   * @throws SAXException If the file cannot be read or parsed
   */
  public static LabelConfig getLabelConfig(String template) throws SAXException {
    // The search goes through the template, its parents' templates, then the default template. If
    // no file is found, the empty configuration is still owned by the template asked for.
    File f = new TemplateFiles(template).findFile(PATH);
    return f == null ? new LabelConfig(template) : load(f, template);
  }

  /**
   * @param group A group
   * @return The label configuration file of the group's template (it may not exist)
   */
  public static File getConfigFile(Group group) {
    // This is the file in the group's own template, not a search, so a save writes there even when
    // the configuration read came from a parent or the default.
    return new TemplateFiles(new Template(group.getOwnerDirectory())).getFile(PATH);
  }

  /**
   * Writes a label configuration to a file, making its folder if needed.
   *
   * @param f      The file
   * @param config The label configuration
   * @throws IOException If it cannot be written
   */
  public static void save(File f, LabelConfig config) throws IOException {
    // The file must have a parent folder. Creating a folder that already exists is not an error.
    Files.createDirectories(f.getParentFile().toPath());
    // Files.newOutputStream truncates an existing file, so this save replaces the whole
    // configuration. The output is UTF-8, and the writer is closed on every path.
    try (Writer w = new OutputStreamWriter(Files.newOutputStream(f.toPath()), StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(w);
      xml.xmlDecl();
      xml.setIndentChars("  ");
      XMLOutputPrinter out = new XMLOutputPrinter(xml);
      config.print(out);
      // The printer is flushed before the writer closes, so everything it holds reaches the file.
      out.flush();
    }
  }

  /**
   * @param f     A label configuration file
   * @param owner The template it belongs to
   * @return The configuration it holds
   * @throws SAXException If it cannot be read or parsed
   */
  static LabelConfig load(File f, String owner) throws SAXException {
    LabelConfig config = new LabelConfig(owner);
    DefaultHandler handler = new DefaultHandler() {
      private LabelType type;
      private List<LabelInfo> labels;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        if ("labels".equals(localName)) {
          // An unknown or absent type key gives null. The labels of that element are then read but
          // dropped at its end.
          this.type = LabelType.forKey(atts.getValue("type"));
          this.labels = new ArrayList<>();
        } else if ("label".equals(localName) && this.labels != null && atts.getValue("name") != null) {
          LabelInfo label = new LabelInfo(atts.getValue("name"), atts.getValue("description"));
          label.setColor(atts.getValue("color"));
          this.labels.add(label);
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName) {
        // A later labels element of the same type replaces an earlier one.
        if ("labels".equals(localName) && this.type != null) config.set(this.type, this.labels);
        // Reset so that labels after this element and outside another one are ignored.
        if ("labels".equals(localName)) this.labels = null;
      }
    };
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(f, handler);
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    } catch (IOException ex) {
      // Read errors are reported as SAXException with the file name, so callers handle only one
      // exception type.
      throw new SAXException("Unable to read label config " + f.getName() + ": " + ex.getMessage(), ex);
    }
    return config;
  }

}
