package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Role;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The configuration files of documents in templates: a file is looked for in the template, then
 * in its parent projects' templates, then in the default template.
 *
 * <ul>
 *   <li><code>psml/[type]/document-config.xml</code>: the configuration of a PSML document type
 *   (see {@link DocumentConfigHandler});</li>
 *   <li><code>psml/[type]/document-template.psml</code>: the document a new document of the type
 *   starts from;</li>
 *   <li><code>document/[extension]/media-template.psml</code>: the metadata of files with that
 *   extension;</li>
 *   <li><code>config/publish-config.xml</code>: the publishing targets of a project
 *   (<code>&lt;publish-config&gt;</code> holding <code>target</code> elements).</li>
 * </ul>
 */
public final class PSMLFiles {

  private PSMLFiles() {
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param doctype  The document type
   * @param config   The label configuration of the template
   * @return The label configuration restricted to the labels of the document type's configuration,
   *         <code>null</code> if it restricts none
   * @throws FoundationException If the document configuration is not valid
   */
  public static LabelConfig findLabelingConfig(String template, String doctype, LabelConfig config) throws FoundationException {
    DocumentConfigHandler handler = new DocumentConfigHandler(null, doctype);
    // Null when the type has no configuration file, or its configuration names no labels.
    if (!load(find(template, documentConfig(doctype)), handler) || handler.labelNames().isEmpty()) return null;
    return config.restrict(handler.labelNames());
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param doctype  The document type
   * @param labels   The label configuration to define the labels with, <code>null</code> to leave
   *                 them as they are
   * @param role     The role of the member, <code>null</code> for all the configuration
   * @return The document configuration of the type as XML, <code>null</code> if there is none
   * @throws FoundationException If it is not valid
   */
  public static String findDocumentConfig(String template, String doctype, LabelConfig labels, Role role) throws FoundationException {
    DocumentConfigHandler handler = new DocumentConfigHandler(labels, doctype);
    handler.setRole(role);
    // Null only when no configuration file is found in the template chain.
    return load(find(template, documentConfig(doctype)), handler) ? handler.toXML() : null;
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param doctype  The document type
   * @return The document template of the type, <code>null</code> if there is none
   */
  public static File findDocumentTemplate(String template, String doctype) {
    return find(template, "psml/" + doctype + "/document-template.psml");
  }

  /**
   * @param template  The template, <code>null</code> for the default
   * @param extension The extension of files, such as "pdf"
   * @return The template of the metadata of such files, <code>null</code> if there is none
   */
  public static File findExtensionMediaTemplate(String template, String extension) {
    return find(template, "document/" + extension + "/media-template.psml");
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param doctype  The document type
   * @return The location of the stylesheet of the document type in the web application (such as
   *         <code>/woconfig/acme/psml/report/document.css</code>), <code>null</code> if none
   */
  public static String findCSS(String template, String doctype) {
    File webapp = new File(Settings.getContextPath());
    // The first template in the chain with a stylesheet wins.
    for (Template t : chain(template)) {
      String path = "psml/" + doctype + "/";
      // The default template keeps its stylesheet in its web folder, under the type folder.
      if (t.isDefault()) {
        if (new File(TemplateFiles.getWebDirectory(t, webapp), path + "document.css").isFile())
          return TemplateFiles.Zone.WEB.folder(t) + "/" + path + "document.css";
      } else if (new File(TemplateFiles.getTemplateDirectory(t, webapp), path + "style/document.css").isFile()) {
        return "/woconfig/" + t.name() + "/" + path + "document.css";
      }
    }
    return null;
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param folder   A folder of templates, such as "psml"
   * @return The names of its subfolders (the types) in the template, its parents and the default
   */
  public static Set<String> listAvailableTypes(String template, String folder) {
    Set<String> types = new TreeSet<>();
    File webapp = new File(Settings.getContextPath());
    for (Template t : chain(template)) {
      // listFiles gives null when the folder is missing, so such templates add nothing. The set is
      // sorted and merges duplicates.
      File[] dirs = new File(TemplateFiles.getTemplateDirectory(t, webapp), folder).listFiles(File::isDirectory);
      if (dirs != null) for (File d : dirs) types.add(d.getName());
    }
    return types;
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @param folder   A folder in templates, such as "psml/report"
   * @return The templates defining it, from the template to the default ("default")
   */
  public static List<String> listDefinedBy(String template, String folder) {
    List<String> names = new ArrayList<>();
    File webapp = new File(Settings.getContextPath());
    for (Template t : chain(template)) {
      // Names come in chain order, from the template to the default.
      if (new File(TemplateFiles.getTemplateDirectory(t, webapp), folder).isDirectory()) names.add(t.name());
    }
    return names;
  }

  /**
   * @param template     The template, <code>null</code> for the default
   * @param doctype      The document type
   * @param actiontypes  The action types asked for, <code>null</code> for all
   * @param sourcetypes  The source types asked for, <code>null</code> for all
   * @param withOverride Whether to say if the targets replace the project's (<code>override</code>,
   *                     the first attribute)
   * @param role         The role of the member
   * @param handler      Reads the configuration, then gives the targets it defines
   * @return The publishing targets of the document type as XML, "" if it has none
   * @throws FoundationException If the document configuration is not valid
   */
  public static String findDocumentPublishConfig(String template, String doctype, String actiontypes, String sourcetypes,
      boolean withOverride, Role role, DocumentConfigHandler handler) throws FoundationException {
    handler.setRole(role);
    // The targets are read from the file by the handler, so it must be loaded first.
    if (!load(find(template, documentConfig(doctype)), handler)) return "";
    List<Map<String, String>> targets = handler.targets().stream()
        .filter(t -> DocumentConfigHandler.accepts(t, actiontypes, sourcetypes, null, null, role)).toList();
    // An override with no targets is still given, so that it replaces the project's targets with
    // none.
    if (targets.isEmpty() && !handler.override()) return "";
    Map<String, String> atts = new LinkedHashMap<>();
    // The map keeps insertion order, so override is the first attribute.
    if (withOverride) atts.put("override", Boolean.toString(handler.override()));
    atts.put("doctype", doctype);
    return DocumentConfigHandler.publishing(atts, targets);
  }

  /**
   * @param template    The template, <code>null</code> for the default
   * @param actiontypes The action types asked for, <code>null</code> for all
   * @param sourcetypes The source types asked for, <code>null</code> for all
   * @param ext         The extension of the source, <code>null</code> for any
   * @param doctype     The document type of the source, <code>null</code> for any
   * @param role        The role of the member
   * @param overridden  The names of targets a document type defines instead, <code>null</code> for
   *                    none
   * @return The publishing targets of the project as XML, "" if it has no publish configuration
   * @throws FoundationException If the publish configuration is not valid
   */
  public static String findGroupPublishConfig(String template, String actiontypes, String sourcetypes, String ext,
      String doctype, Role role, Collection<String> overridden) throws FoundationException {
    DocumentConfigHandler handler = new DocumentConfigHandler(null, null);
    handler.setRole(role);
    if (!load(find(template, "config/publish-config.xml"), handler)) return "";
    List<Map<String, String>> targets = handler.targets().stream()
        .filter(t -> overridden == null || !overridden.contains(t.get("name")))
        .filter(t -> DocumentConfigHandler.accepts(t, actiontypes, sourcetypes, ext, doctype, role)).toList();
    return DocumentConfigHandler.publishing(Map.of("level", "project"), targets);
  }

  /**
   * @param template The template, <code>null</code> for the default
   * @return The template, its parent projects' templates and the default template
   */
  static List<Template> chain(String template) {
    List<Template> chain = new ArrayList<>();
    // "a-b-c" gives "a-b-c", "a-b", "a", then the default. The default alone gives only the
    // default.
    String name = Template.isDefault(template) ? null : template;
    while (name != null) {
      chain.add(new Template(name));
      int dash = name.lastIndexOf('-');
      // A dash at the start ends the chain, so a name is never cut to an empty one.
      name = dash > 0 ? name.substring(0, dash) : null;
    }
    chain.add(Template.DEFAULT);
    return chain;
  }

  private static String documentConfig(String doctype) {
    return "psml/" + doctype + "/document-config.xml";
  }

  private static File find(String template, String path) {
    return new TemplateFiles(template).findFile(path);
  }

  /**
   * @return Whether there is a file to read (it was parsed with the handler)
   * @throws FoundationException If the file cannot be read or parsed
   */
  private static boolean load(File config, DocumentConfigHandler handler) throws FoundationException {
    // No file means the handler reads nothing.
    if (config == null) return false;
    try {
      XMLHelpers.parse(new FileInputStream(config), handler);
      return true;
    } catch (IOException ex) {
      throw new FoundationException("Unable to read " + config.getName() + ": " + ex.getMessage(), ex);
    } catch (FoundationException ex) {
      // Errors from the handler are given the file's name.
      throw new FoundationException("Invalid " + config.getName() + ": " + ex.getMessage(), ex);
    }
  }

}
