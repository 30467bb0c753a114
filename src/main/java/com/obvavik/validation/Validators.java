package com.obvavik.validation;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.FastKey;
import com.obvavik.common.util.KeyQuad;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Validators {

  /**
   * Do not allow instances.
   */
  private Validators() {
  }

  public static File findSchema(Group group, URI uri, String filename) {
    String owner = group.getOwnerDirectory();
    String ext = PSML.getFileExtension(uri);
    String type = URIRule.getStyleConfig(uri);
    // An untyped PSML document falls back to the "default" document type, which matches the
    // behaviour of listSchemaDirs.
    if ("psml".equals(ext) && Strings.isEmpty(type)) {
      type = "default";
    }
    return findSchema(new SchemaID(owner, ext, type, filename));
  }

  public static File findSchema(Group group, String extension, String type, String filename) {
    String owner = group.getOwnerDirectory();
    return findSchema(new SchemaID(owner, extension, type, filename));
  }

  public static File findDefaultSchema(Group group, URI uri) {
    File webapp    = new File(Settings.getContextPath());
    File template  = new File(webapp, "WEB-INF/config/template");
    String owner   = group.getOwnerDirectory();
    String config  = URIRule.getStyleConfig(uri);
    String ext     = PSML.getFileExtension(uri);
    boolean external = URIs.isExternal(uri);
    // The list is ordered from most to least specific, so the first existing default.sch wins. The
    // factory directory is excluded because def is false.
    List<File> dirs = listSchemaDirs(template, owner, ext, config, external, false);
    for (File dir : dirs) {
      File defaultSchema = new File(dir, "default.sch");
      if (defaultSchema.exists()) return defaultSchema;
    }
    return null;
  }

  /**
   * Return all the directories where a schema related to this URI can be referenced.
   *
   * @param uri   The uri to list directories for.
   * @param owner The group name.
   * @param def   Whether to look at the factory directory.
   *
   * @return List of directories where schemas may be defined.
   */
  public static List<File> listSchemaDir(URI uri, String owner, boolean def) {
    File webapp    = new File(Settings.getContextPath());
    File template  = new File(webapp, "WEB-INF/config/template");
    String type    = URIRule.getStyleConfig(uri);
    String ext     = null;
    // Folders have no file extension, so ext stays null for them. A null uri also leaves ext null.
    if (uri != null && !"folder".equals(uri.getType())) ext = PSML.getFileExtension(uri);
    boolean external = URIs.isExternal(uri);
    return listSchemaDirs(template, owner, ext, type, external, def);
  }


  public static File findSchema(SchemaID key) {
    String extension = RuleUtils.replaceNonFolderChars(key.extension());
    // An empty extension selects the global default template instead of the owner directory; the
    // URL lookups below depend on this.
    Template template = new Template("".equals(extension) ? GlobalSettings.getGlobalTemplate("default") : key.ownerDir());
    TemplateFiles resources = new TemplateFiles(template);
    String name = RuleUtils.replaceNonFilenameChars(key.name());
    File found = null;
    if ("psml".equals(extension)) {
      String psmlDocumentType = RuleUtils.replaceNonFolderChars(key.type());
      // The type is optional. Without it, lookup goes straight to the extension-level folder.
      if (psmlDocumentType != null) {
        found = resources.findFile("/psml/"+psmlDocumentType+'/'+name);
        if (found != null) return found;
      }
      found = resources.findFile("/document/psml/"+name);
    } else if ("".equals(extension)) {
      String urlType = RuleUtils.replaceNonFolderChars(key.type());
      if (urlType != null) {
        found = resources.findFile("/url/"+urlType+'/'+name);
        if (found != null) return found;
      }
      found = resources.findFile("/url/default/"+name);
    } else {
      found = resources.findFile("/document/"+extension+'/'+name);
    }
    if (found == null) {
      // Every branch ends with /document/default as the last fallback, including URL schemas that
      // were not found under /url/default.
      found = resources.findFile("/document/default/"+name);
    }
    return found;
  }

  /**
   * Return all the directories where a schema related to this URI can be referenced.
   *
   * @param template  The template directory.
   * @param owner     The group name.
   * @param extension The URI file extension.
   * @param type      The PSML document type.
   *
   * @return List of directories where schemas may be defined.
   */
  private static List<File> listSchemaDirs(File template, String owner, String extension, String type, boolean external, boolean def) {
    // The factory template is found two levels above the given template directory, as a sibling
    // folder named "template".
    File deftemplate = new File(template.getParentFile().getParentFile(), "template");
    extension   = RuleUtils.replaceNonFolderChars(extension);
    // This mirrors findSchema, so an untyped PSML document is looked up under /psml/default.
    if (type == null && "psml".equals(extension)) type = "default";
    type = RuleUtils.replaceNonFolderChars(type);
    List<File> directories = new ArrayList<File>();
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    boolean hasType = !Strings.isEmpty(type);
    boolean hasExtension = !Strings.isEmpty(extension);
    // URLs use only /url folders and ignore the owner, the extension and the /document fallback.
    if (external) {
      // List directory based on type first
      if (hasType) {
        String folder = toURLFolder(type);
        if (globalTemplate != null) directories.add(new File(template, globalTemplate + folder));
        if (def)  directories.add(new File(deftemplate, "default" + folder));
      }
      // then using default
      String default_folder = toURLFolder("default");
      if (globalTemplate != null) directories.add(new File(template, globalTemplate + default_folder));
      if (def)  directories.add(new File(deftemplate, "default" + default_folder));
      return directories;
    }
    // Store directories in order of lookup.
    // More specific directories first (lower index).
    // Less specific directories last (higher index, going to the top of the file-tree).
    // Look for the schema in type directory
    if (hasType) {
      String folder = toPSMLFolder(type);
      // Within each folder the order is owner, then global template, then factory, so
      // group-specific schemas take precedence.
      if (owner != null)        directories.add(new File(template, owner + folder));
      if (globalTemplate != null) directories.add(new File(template, globalTemplate + folder));
      if (def)  directories.add(new File(deftemplate, "default" + folder));
    }
    if (hasExtension) {
      // Look for the schema in extension directory
      String folder = toDocumentFolder(extension);
      if (owner != null)        directories.add(new File(template, owner + folder));
      if (globalTemplate != null) directories.add(new File(template, globalTemplate + folder));
      if (def)  directories.add(new File(deftemplate, "default" + folder));
      // Look for the schema in default directory
      String default_folder = toDocumentFolder("default");
      if (owner != null)        directories.add(new File(template, owner + default_folder));
      if (globalTemplate != null) directories.add(new File(template, globalTemplate + default_folder));
      if (def)  directories.add(new File(deftemplate, "default" + default_folder));
    }
    // With neither a type nor an extension, every subfolder is listed, giving all the places a
    // schema might live. URL folders have no owner-level entry.
    if (!hasType && !hasExtension) {
      // Look for the schema in all the psml folders
      String folder = "/psml";
      if (owner != null)          directories.addAll(listAllDirs(new File(template, owner   + folder)));
      if (globalTemplate != null) directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def)                    directories.addAll(listAllDirs(new File(deftemplate, "default" + folder)));
      // Look for the schema in all the document folders
      folder = "/document";
      if (owner != null)          directories.addAll(listAllDirs(new File(template, owner   + folder)));
      if (globalTemplate != null) directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def)                    directories.addAll(listAllDirs(new File(deftemplate, "default" + folder)));
      // Look for the schema in all the URL folders
      folder = "/url";
      if (globalTemplate != null) directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def)                    directories.addAll(listAllDirs(new File(deftemplate, "default" + folder)));
    }
    return directories;
  }

  // Utility method to get all dirs in a directory (not searching the directory recursively)
  private static List<File> listAllDirs(File base) {
    List<File> dirs = new ArrayList<File>();
    if (base.exists() && base.isDirectory()) {
      // listFiles can still return null on an I/O error even after the exists and isDirectory
      // checks.
      File[] files = base.listFiles();
      // The order of the entries follows File.listFiles, which is not guaranteed to be sorted.
      for (File file : files) {
        if (file.isDirectory()) dirs.add(file);
      }
    }
    return dirs;
  }

  /**
   * @param type PSML document type (e.g. 'book' or 'chapter')
   * @return /psml/type
   */
  private static String toPSMLFolder(String type) {
    return "/psml/" + type;
  }

  /**
   * @param type URL type
   * @return /url/type
   */
  private static String toURLFolder(String type) {
    return "/url/" + type;
  }

  /**
   * @param extension URI file extension.
   * @return /document/file extension
   */
  private static String toDocumentFolder(String extension) {
    return "/document/" + extension;
  }

  /**
   * Cache key identifying a schema lookup by owner directory, extension, type and filename.
   * Equality and hashing delegate to the quad.
   */
  public static final class SchemaID implements FastKey {

    private final KeyQuad<String, String, String, String> quad;

    public SchemaID(String ownerDir, String extension, String type, String filename) {
      this.quad = new KeyQuad<String, String, String, String> (ownerDir, extension, type, filename);
    }

    public String ownerDir() {
      return this.quad.first();
    }

    public String extension() {
      return this.quad.second();
    }

    public String type() {
      return this.quad.third();
    }

    public String name() {
      return this.quad.fourth();
    }

    @Override
    public int hashCode() {
      return this.quad.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;
      if (o == null || !(o instanceof SchemaID))
        return false;
      // Comparing hash codes first is a quick rejection only; full equality is still decided by
      // the quad.
      if (o.hashCode() != hashCode())
        return false;
      return this.quad.equals(((SchemaID) o).quad);
    }
  }

}
