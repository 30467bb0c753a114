package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configuration files of URL types: <code>url/[type]/url-config.xml</code> and
 * <code>url/[type]/url-template.psml</code>, in the global template (then the default template).
 */
public final class URLFiles {

  private URLFiles() {
  }

  /**
   * @param urltype The URL type, <code>null</code> for "default"
   * @param labels  The label configuration to print with it, <code>null</code> for none
   * @return The configuration of the type, <code>null</code> if it has none
   * @throws FoundationException If its file cannot be read or parsed
   */
  public static URLConfig loadURLConfig(String urltype, LabelConfig labels) throws FoundationException {
    // A null type and "default" lead to the same file.
    String type = urltype == null ? "default" : urltype;
    File f = find(type, "url-config.xml");
    // No file is not an error: the type has no configuration.
    if (f == null) return null;
    URLConfig config = new URLConfig(type, labels);
    try {
      XMLHelpers.parse(new FileInputStream(f), new DefaultHandler() {
        // State of the open labels element. text is null outside it, so character data elsewhere
        // is ignored.
        private LabelType labelType;
        private StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          String name = atts.getValue("name");
          switch (localName) {
            // Elements without a name are skipped.
            case "domain" -> { if (name != null) config.domains.add(name); }
            case "mediatype" -> { if (name != null) config.mediatypes.add(name); }
            case "labels" -> {
              // forKey may give null; this is checked when the element ends, and then nothing is
              // stored.
              this.labelType = LabelType.forKey(atts.getValue("type"));
              this.text = new StringBuilder();
            }
            case "target" -> {
              Map<String, String> target = new LinkedHashMap<>();
              // Every attribute is kept as it is, by local name, in file order.
              for (int i = 0; i < atts.getLength(); i++) target.put(atts.getLocalName(i), atts.getValue(i));
              config.targets.add(target);
            }
            default -> { }
          }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          if (this.text != null) this.text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          if ("labels".equals(localName) && this.labelType != null) {
            // " news, blog,, " gives [news, blog]. A later labels element of the same type
            // replaces the earlier one.
            config.labelNames.put(this.labelType, Arrays.stream(this.text.toString().split(","))
                .map(String::trim).filter(n -> !n.isEmpty()).toList());
          }
          // Reset even when the type is unknown, so text after the element is not collected.
          if ("labels".equals(localName)) this.text = null;
        }
      });
    } catch (IOException ex) {
      throw new FoundationException("Unable to read URL config " + type + ": " + ex.getMessage(), ex);
    }
    return config;
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @return The URL types it, its parent projects and the default template define
   */
  public static Set<String> listAvailableTypes(String template) {
    return PSMLFiles.listAvailableTypes(template, "url");
  }

  /**
   * @param urltype The URL type, <code>null</code> for "default"
   * @return The document the metadata of URLs of the type start from, <code>null</code> if none
   */
  public static File findURLTemplate(String urltype) {
    return find(urltype == null ? "default" : urltype, "url-template.psml");
  }

  private static File find(String urltype, String name) {
    return new TemplateFiles(GlobalSettings.getGlobalTemplate()).findFile("url/" + urltype + "/" + name);
  }

}
