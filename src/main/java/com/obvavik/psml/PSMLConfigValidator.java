package com.obvavik.psml;

import com.obvavik.base.document.URIException;
import com.obvavik.base.util.XMLHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates the PSML configuration files of a project (<code>document-config.xml</code>,
 * <code>xref-config.xml</code>...): each must be well-formed XML whose root element is named after
 * the file (<code>document-config</code>...).
 */
public final class PSMLConfigValidator {

  /** The names of the PSML configuration files. */
  private static final Set<String> CONFIGS = Set.of("document-config.xml", "xref-config.xml",
      "publication-config.xml", "psml-split-config.xml", "word-import-config.xml", "word-export-config.xml",
      "pdf-export-config.xml", "url-config.xml");

  private final List<String> errors = new ArrayList<>();

  private boolean valid = false;

  /**
   * Validates a file if it is a PSML configuration file.
   *
   * @param file The file
   * @return <code>true</code> if it is a configuration file (and was validated)
   */
  public boolean validateConfigFile(File file) {
    if (!isConfig(file.getName())) return false;
    this.errors.clear();
    try {
      validate(file.getName(), Files.readAllBytes(file.toPath()));
    } catch (IOException ex) {
      this.errors.add("Failed to read " + file.getName() + ": " + ex.getMessage());
    }
    this.valid = this.errors.isEmpty();
    return true;
  }

  /**
   * Validates the content of a file if it is a PSML configuration file; other files have nothing
   * to check.
   *
   * @param location The location of the file (its path)
   * @param content  Its content
   * @throws URIException If the location names no file
   */
  public void validateConfigFile(String location, String content) throws URIException {
    String name = location.substring(location.lastIndexOf('/') + 1);
    if (name.isEmpty()) throw new URIException("Not a file: " + location);
    this.errors.clear();
    if (isConfig(name)) validate(name, content.getBytes(StandardCharsets.UTF_8));
    this.valid = this.errors.isEmpty();
  }

  /** @return Whether the last file validated was valid */
  public boolean wasValid() {
    return this.valid;
  }

  /** @return The errors found in the last file validated */
  public List<String> getErrors() {
    return this.errors;
  }

  private static boolean isConfig(String name) {
    return CONFIGS.contains(name.toLowerCase());
  }

  private void validate(String name, byte[] content) {
    String expected = name.substring(0, name.length() - 4).toLowerCase();
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(new ByteArrayInputStream(content), new DefaultHandler() {
        private boolean root = true;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if (this.root && !expected.equals(qName)) errors.add("The root element must be '" + expected + "', not '" + qName + "'");
          this.root = false;
        }
      });
    } catch (SAXException ex) {
      this.errors.add("Not well-formed: " + ex.getMessage());
    } catch (Exception ex) {
      this.errors.add("Failed to validate " + name + ": " + ex.getMessage());
    }
  }
}
