package com.obvavik.base;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * The properties of groups (mail addresses, locked statuses, folders not indexed...).
 *
 * <p>The groups of a project share its properties: the default properties of groups
 * ({@link SettingsFile#GROUP}), then of projects ({@link SettingsFile#PROJECT_DEFAULT}), then those
 * the project overwrites in <code>config/project.properties</code> of its template (or, if it has
 * none, of its parent projects' or the default template). They are kept in memory by template until
 * {@link #clearCache} is called.
 */
public final class GroupProperties {

  /** The file of the properties a project overwrites, in its template. */
  private static final String FILE = "config/project.properties";

  /** The properties, by template name. */
  private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

  private GroupProperties() {
  }

  /**
   * @param db    The database
   * @param group A group
   * @return The properties of the group (a copy)
   * @throws QueryFailedException If the group's project cannot be loaded
   * @throws IOException          If the properties of its project cannot be read
   */
  public static Properties get(Database db, Group group) throws QueryFailedException, IOException {
    String template = templateOf(db, group);
    // Checking and storing are separate steps, so concurrent first calls may each build the
    // properties. They read the same sources, and the last one stored is kept.
    Properties properties = CACHE.get(template);
    if (properties == null) {
      properties = new Properties();
      // The order matters: each later source overwrites the earlier one. Project defaults override
      // group defaults, and the template file overrides both.
      putAll(properties, SettingsFile.GROUP);
      putAll(properties, SettingsFile.PROJECT_DEFAULT);
      File file = TemplateFiles.findFile(new Template(template), new File(Settings.getContextPath()), FILE);
      // null when neither the template nor its fallbacks have the file. The defaults alone are
      // then cached.
      if (file != null) properties.putAll(load(file));
      CACHE.put(template, properties);
    }
    // A copy, so that a caller changing it does not change the properties cached for every group
    // of the template.
    Properties copy = new Properties();
    copy.putAll(properties);
    return copy;
  }

  /**
   * @param db    The database
   * @param group A group
   * @return The properties its project overwrites in its own template, none if it is the default template
   * @throws QueryFailedException If the group's project cannot be loaded
   * @throws IOException          If they cannot be read
   */
  public static Properties getOverwritten(Database db, Group group) throws QueryFailedException, IOException {
    Template template = new Template(templateOf(db, group));
    // The default template overwrites nothing by definition.
    if (template.isDefault()) return new Properties();
    File file = new TemplateFiles(template).getFile(FILE);
    // Only the template's own file is read here, with no fallback to parents.
    return file.isFile() ? load(file) : new Properties();
  }

  /**
   * Forgets the properties of a template and of the templates under it (which may use its
   * properties), after its <code>config/project.properties</code> changed.
   *
   * @param db    The database
   * @param owner The name of the template
   */
  public static void clearCache(Database db, String owner) {
    // Templates under another one are named "owner-...". Clearing "acme" also clears "acme-docs"
    // but not "acmex".
    CACHE.keySet().removeIf(t -> t.equals(owner) || t.startsWith(owner + '-'));
  }

  /**
   * Forgets all the properties, after the settings changed.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * @return The template of the group: its own, otherwise its project's name ("" for the default)
   */
  private static String templateOf(Database db, Group group) throws QueryFailedException {
    // The group's own template wins over its project's.
    if (GroupRule.getTemplate(group) != null) return GroupRule.getTemplate(group);
    Group project = GroupRule.getTemplateProject(db, group);
    // "" names the default template and is its cache key.
    return project == null ? "" : project.getName();
  }

  private static void putAll(Properties properties, SettingsFile file) {
    // null when the settings file has no keys loaded, and then nothing is added.
    Set<Object> names = Settings.keySet(file);
    if (names == null) return;
    for (Object name : names) properties.setProperty((String) name, Settings.get(file, (String) name));
  }

  private static Properties load(File file) throws IOException {
    Properties properties = new Properties();
    // This reader decodes UTF-8, whereas Properties.load on a stream would read ISO-8859-1.
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    return properties;
  }

}
