package com.obvavik.base.organization;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration of the organization, read from the file <code>organization/organization.xml</code>
 * of the templates (<code>WEB-INF/config/template/[template]/</code>).
 *
 * <p>The security and UI configurations come from the global template (global setting
 * <code>globalTemplate</code>); any template may hold an email configuration for its project.
 * Without a global template the organization configuration is disabled and the security and UI
 * configurations have their defaults.
 *
 * <p>A manager does not change once read: {@link #load()} reads the files into a new manager, which
 * becomes the {@link #instance()}.
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  /** The file of a template holding its organization configuration. */
  static final String FILE = "organization/organization.xml";

  /** The manager in use, <code>null</code> until loaded. */
  private static volatile OrganizationManager instance;

  private final boolean disabled;
  private final boolean error;
  private final SecurityConfig security;
  private final UIConfig ui;
  private final Map<String, EmailConfig> emails;

  private OrganizationManager(boolean disabled, boolean error, SecurityConfig security, UIConfig ui,
      Map<String, EmailConfig> emails) {
    this.disabled = disabled;
    this.error = error;
    this.security = security;
    this.ui = ui;
    this.emails = emails;
  }

  /**
   * @return The manager in use, loaded on first use
   */
  public static OrganizationManager instance() {
    OrganizationManager manager = instance;
    // Before the first load, a placeholder manager exists only to call load, which sets and
    // returns the real instance. Two threads may both load on first use, and the last one to
    // finish becomes the instance.
    return manager != null ? manager : new OrganizationManager(true, false, null, null, Map.of()).load();
  }

  /**
   * Reads the organization configuration of the templates of the web application again.
   *
   * @return The new manager, now the instance
   */
  public OrganizationManager load() {
    String webapp = Settings.getContextPath();
    String global = GlobalSettings.getGlobalTemplate();
    // Without a context path no file is read, and the manager is disabled with the default
    // security and UI configurations.
    OrganizationManager manager = webapp == null ? new OrganizationManager(true, false, new SecurityConfig(null), new UIConfig(null), Map.of())
        : read(new File(webapp, "WEB-INF/config/template"), global);
    // Set only once the new manager is complete. Through the volatile field, readers see either
    // the old manager or the new one, never one still being built.
    instance = manager;
    return manager;
  }

  /**
   * @param templates The folder of the templates
   * @param global    The global template, <code>null</code> if none
   * @return The manager with the configuration of these templates
   */
  static OrganizationManager read(File templates, String global) {
    boolean error = false;
    Element globalConfig = null;
    // A TreeMap keeps template names in natural String order, which is the order
    // getEmailConfigTemplates lists them in.
    Map<String, EmailConfig> emails = new TreeMap<>();
    // listFiles gives null for a missing or unreadable folder, which is treated as having no
    // templates.
    File[] folders = templates.listFiles(File::isDirectory);
    for (File folder : folders == null ? new File[0] : folders) {
      File file = new File(folder, FILE);
      if (!file.isFile()) continue;
      try {
        Element root = parse(file);
        Element email = child(root, "email");
        // The email configuration is read before the global check, so an invalid email element in
        // the global template leaves globalConfig null and the security and UI defaults in place.
        if (email != null) emails.put(folder.getName(), new EmailConfig(email));
        if (folder.getName().equals(global)) globalConfig = root;
      } catch (TransformerException | IllegalArgumentException ex) {
        LOGGER.error("Unable to load organization config {}", file, ex);
        error = true;
      }
    }
    // Defaults come first. If UIConfig fails, the security configuration already read is kept and
    // only the UI falls back to its defaults.
    SecurityConfig security = new SecurityConfig(null);
    UIConfig ui = new UIConfig(null);
    try {
      // With no global template, or without its file, child gives null and both configurations
      // take their defaults.
      security = new SecurityConfig(child(globalConfig, "security"));
      ui = new UIConfig(child(globalConfig, "ui"));
    } catch (IllegalArgumentException ex) {
      LOGGER.error("Invalid organization config in template {}", global, ex);
      error = true;
    }
    // Disabled depends only on the setting. An error can be reported while the configuration is
    // enabled.
    return new OrganizationManager(global == null, error, security, ui, Collections.unmodifiableMap(emails));
  }

  /**
   * @return Whether the organization configuration is disabled: no global template is set
   */
  public boolean isDisabled() {
    return this.disabled;
  }

  /**
   * @return Whether a configuration file could not be read (see the logs); its values are the defaults
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return The security configuration of the global template
   */
  public SecurityConfig getSecurityConfig() {
    return this.security;
  }

  /**
   * @return The UI configuration of the global template
   */
  public UIConfig getUIConfig() {
    return this.ui;
  }

  /**
   * @param template The name of a template (a project), <code>null</code> if none
   * @return Its email configuration, <code>null</code> if it has none
   */
  public EmailConfig getEmailConfig(String template) {
    return template == null ? null : this.emails.get(template);
  }

  /**
   * @return The names of the templates which have an email configuration
   */
  public Set<String> getEmailConfigTemplates() {
    return this.emails.keySet();
  }

  // XML helpers for the configurations ----------------------------------------------------------

  private static Element parse(File file) throws TransformerException {
    DOMResult result = new DOMResult();
    XMLHelpers.safeTransformerFactory().newTransformer().transform(new StreamSource(file), result);
    return ((Document) result.getNode()).getDocumentElement();
  }

  /**
   * @return The first child element of that name, <code>null</code> if none or no parent
   */
  static Element child(Element parent, String name) {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return The child elements of that name, none if no parent
   */
  static List<Element> children(Element parent, String name) {
    List<Element> found = new ArrayList<>();
    if (parent == null) return found;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only direct children are searched. The local name is used when the parser is namespace
      // aware, and the tag name otherwise.
      if (n instanceof Element e && name.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) found.add(e);
    }
    return found;
  }

  /**
   * @return The value of the attribute, <code>null</code> if missing, empty or no element
   */
  static String attribute(Element element, String name) {
    // DOM returns an empty string for a missing attribute, so missing, empty and whitespace-only
    // values all give null.
    String value = element == null ? "" : element.getAttribute(name).trim();
    return value.isEmpty() ? null : value;
  }

  /**
   * @return The element as XML text, <code>null</code> if no element
   */
  static String toXML(Element element) {
    if (element == null) return null;
    try {
      Transformer transformer = XMLHelpers.safeTransformerFactory().newTransformer();
      // Only the element's markup is written, with no XML declaration.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(element), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      // Rethrown as IllegalArgumentException so that constructors fail the same way as for invalid
      // values, which read catches and logs.
      throw new IllegalArgumentException("Unable to copy "+element.getTagName(), ex);
    }
  }
}
