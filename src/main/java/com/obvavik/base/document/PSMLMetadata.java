package com.obvavik.base.document;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.Medias;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the PSML metadata of files that are not PSML, from the media template of their extension
 * (<code>document/[extension]/media-template.psml</code>).
 */
public final class PSMLMetadata {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  private PSMLMetadata() {
  }

  /**
   * Writes the media template of the file's extension, its properties named "filename",
   * "mediatype", "size" (in bytes) and "modified" (ISO 8601) given the value of the file when the
   * template leaves it empty.
   *
   * @param file      The file
   * @param template  The template of the group holding it, <code>null</code> for the default
   * @param groupName The group holding it
   * @param out       Where to write the metadata
   * @return Whether metadata was written: not for PSML documents, files without a media template,
   *         or when it fails
   */
  public static boolean generateMetadataFile(File file, String template, String groupName, OutputStream out) {
    // Lower-cased so that "PDF" and "pdf" find the same media template.
    String ext = URIRule.getExtension(file.getName()).toLowerCase();
    // PSML files already are metadata. The file must be a regular file, because its size and
    // modification time go into the values.
    if (ext.isEmpty() || "psml".equals(ext) || !file.isFile()) return false;
    File media = PSMLFiles.findExtensionMediaTemplate(template, ext);
    if (media == null) return false;
    try {
      Document doc = PSMLContentUtils.parse(new FileInputStream(media));
      Map<String, String> values = Map.of("filename", file.getName(), "mediatype", Medias.getMediaType(ext),
          "size", Long.toString(file.length()), "modified", ISO8601.format(file.lastModified(), ISO8601.DATETIME));
      // The "*" namespace matches property elements whatever their namespace.
      NodeList properties = doc.getElementsByTagNameNS("*", "property");
      for (int i = 0; i < properties.getLength(); i++) {
        Element property = (Element) properties.item(i);
        String value = values.get(property.getAttribute("name"));
        // Only properties the template leaves empty are filled. A value set in the template wins,
        // and other property names are left as they are.
        if (value != null && property.getAttribute("value").isEmpty()) property.setAttribute("value", value);
      }
      out.write(PSMLContentUtils.toXML(doc, true).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (URIException | IOException ex) {
      LOGGER.warn("Unable to make the metadata of {} in {}: {}", file.getName(), groupName, ex.getMessage());
      return false;
    }
  }

}
