package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of ObvaVik: the properties files (in XML) of {@link SettingsFile} in the web
 * application's <code>WEB-INF/sysconfig</code> folder, and the locations of the web application.
 *
 * <p>Each file is held in memory once loaded; {@link #set} and {@link #remove} change the values in
 * memory and {@link #save} writes them back, keeping the previous file as <code>.bak</code>.
 */
public final class Settings {

  /** Logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** The template of the global settings, relative to the web application. */
  static final String GLOBAL_TEMPLATE = SettingsFile.FOLDER + "global-properties-template.xml";

  /** The settings loaded, by file. */
  private static final Map<SettingsFile, Properties> SETTINGS = new ConcurrentHashMap<>();

  /** The file each of the settings was loaded from and is saved to. */
  private static final Map<SettingsFile, File> FILES = new ConcurrentHashMap<>();

  /** The servlet context. */
  private static volatile ServletContext context;

  /** The path of the web application, ending with a separator. */
  private static volatile String contextPath;

  /** The version of ObvaVik, read at start. */
  private static volatile String version;

  private Settings() {
  }

  /**
   * Loads every settings file of the web application.
   *
   * @param ctx     The servlet context of the web application
   * @param startup <code>true</code> at start: the version of ObvaVik is read too;
   *                <code>false</code> to reload the settings only
   */
  public static void init(ServletContext ctx, boolean startup) {
    context = ctx;
    String path = ctx.getRealPath("/");
    // The settings are read and written as files, so a context without a real path cannot be used.
    if (path == null) throw new IllegalStateException("The web application is not on the file system");
    if (!path.endsWith(File.separator)) path += File.separator;
    // Every file is reloaded, so values set in memory but not saved are lost.
    for (SettingsFile file : SettingsFile.values()) {
      load(file, path);
    }
    // The version is read only at start; a reload keeps the one read then.
    if (startup) {
      version = readVersion(ctx);
      LOGGER.info("ObvaVik {} in {}", version, path);
    }
  }

  /**
   * Loads (or reloads) one settings file from a web application: a missing file gives no settings.
   *
   * @param file The settings file
   * @param path The path of the web application; it becomes the context path
   */
  public static void load(SettingsFile file, String path) {
    // Accepts "/" as well as the platform separator, since either ends a folder path.
    if (!path.endsWith(File.separator) && !path.endsWith("/")) path += File.separator;
    // Every load resets the context path, which also moves where the key file, the template and
    // the documents are found.
    contextPath = path;
    File f = new File(path, file.path());
    // Recorded even when the file is missing, so save creates it in this place.
    FILES.put(file, f);
    if (!f.exists()) {
      // A missing file drops the settings held before, and get then returns null for every name.
      SETTINGS.remove(file);
      return;
    }
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(f.toPath())) {
      p.loadFromXML(in);
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to load settings "+f, ex);
    }
    // Replaced only after a full parse; a file that fails to parse leaves the previous values in
    // memory.
    SETTINGS.put(file, p);
  }

  /**
   * Writes a settings file with the values in memory, keeping the previous file as
   * <code>[name].bak</code>.
   *
   * @param file The settings file
   */
  public static void save(SettingsFile file) {
    File f = fileOf(file);
    // Saving a file with no settings in memory writes an empty one rather than failing.
    Properties p = SETTINGS.computeIfAbsent(file, _ -> new Properties());
    try {
      Files.createDirectories(f.getParentFile().toPath());
      // Written to a .tmp sibling and moved in at the end, so a failed write leaves the current
      // file as it was.
      Path tmp = f.toPath().resolveSibling(f.getName()+".tmp");
      try (OutputStream out = Files.newOutputStream(tmp)) {
        p.storeToXML(out, "ObvaVik settings", StandardCharsets.UTF_8);
      }
      if (f.exists()) {
        // Copied before the move, so the backup holds the file as it was before this save.
        Files.copy(f.toPath(), f.toPath().resolveSibling(f.getName()+".bak"), StandardCopyOption.REPLACE_EXISTING);
      }
      Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to save settings "+f, ex);
    }
  }

  /**
   * Deletes the backup copies of the database settings (<code>database*.bak</code>), which may hold
   * the password in plain text.
   */
  public static void removeBackupDatabaseSettings() {
    File[] backups = fileOf(SettingsFile.DATABASE).getParentFile()
        .listFiles((_, name) -> name.startsWith("database") && name.endsWith(".bak"));
    // listFiles gives null when the folder is missing or cannot be read.
    if (backups == null) return;
    for (File backup : backups) {
      if (!backup.delete()) LOGGER.warn("Unable to delete {}", backup);
    }
  }

  /**
   * Adds to the global settings the entries of the global template that they lack, and saves them
   * if any was added: a new server starts with the template's values, and an updated one gets the
   * new entries without losing its own values.
   */
  public static void mergeTemplateWithGlobalSettings() {
    File template = new File(getContextPath(), GLOBAL_TEMPLATE);
    if (!template.exists()) return;
    Properties t = new Properties();
    try (InputStream in = Files.newInputStream(template.toPath())) {
      t.loadFromXML(in);
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to load "+template, ex);
    }
    Properties global = SETTINGS.computeIfAbsent(SettingsFile.GLOBAL, _ -> new Properties());
    // A missing global file forces a save even when no entry is added, so the file comes to exist.
    boolean added = !fileOf(SettingsFile.GLOBAL).exists();
    for (String name : t.stringPropertyNames()) {
      // The server's own values are kept; only the names it lacks take the template's.
      if (global.putIfAbsent(name, t.getProperty(name)) == null) added = true;
    }
    if (added) save(SettingsFile.GLOBAL);
  }

  /**
   * @param file The settings file
   * @param name The name of the setting
   * @return The value of the setting, or <code>null</code>
   */
  public static String get(SettingsFile file, String name) {
    Properties p = SETTINGS.get(file);
    return p == null ? null : p.getProperty(name);
  }

  /**
   * Sets a value in memory; {@link #save(SettingsFile)} writes it.
   *
   * @param file  The settings file
   * @param name  The name of the setting
   * @param value The value; <code>null</code> removes the setting
   */
  public static void set(SettingsFile file, String name, String value) {
    if (value == null) remove(file, name);
    else SETTINGS.computeIfAbsent(file, _ -> new Properties()).setProperty(name, value);
  }

  /**
   * Removes a setting in memory; {@link #save(SettingsFile)} writes the change.
   *
   * @param file The settings file
   * @param name The name of the setting
   */
  public static void remove(SettingsFile file, String name) {
    Properties p = SETTINGS.get(file);
    if (p != null) p.remove(name);
  }

  /**
   * @param file The settings file
   * @return The names of its settings, or <code>null</code> if the file has none (it does not exist)
   */
  public static Set<Object> keySet(SettingsFile file) {
    Properties p = SETTINGS.get(file);
    // The key set is a view of the settings in memory, so it follows later set and remove calls.
    return p == null ? null : p.keySet();
  }

  /**
   * @return The servlet context given to {@link #init(ServletContext, boolean)}
   */
  public static ServletContext getServletContext() {
    return context;
  }

  /**
   * @return The path of the web application on the file system, ending with a separator
   */
  public static String getContextPath() {
    return contextPath;
  }

  /**
   * @return The folder of the documents: the web application's folder of the site prefix, since a
   *         document's file is at the path of its URL
   */
  public static String getDocumentPath() {
    // The prefix starts with a slash ("/ps"), yet File still places it under the context path.
    return new File(getContextPath(), GlobalSettings.getSitePrefix()).getPath();
  }

  /**
   * @return The scheme of this server's document URLs (the website scheme)
   */
  public static String getDocumentScheme() {
    return getServerScheme();
  }

  /**
   * @return The port of this server's document URLs (the website port)
   */
  public static int getDocumentPort() {
    return getServerPort();
  }

  /**
   * @return The scheme of the website: <code>webSiteScheme</code>, <code>http</code> by default
   */
  public static String getServerScheme() {
    String scheme = GlobalSettings.getString("webSiteScheme", "");
    // An empty webSiteScheme counts as unset.
    return scheme.isEmpty() ? "http" : scheme;
  }

  /**
   * @return The port of the website: <code>webSitePort</code>, by default the scheme's own port
   */
  public static int getServerPort() {
    // The default port follows the scheme: 443 for https, 80 for any other.
    return GlobalSettings.getInt("webSitePort", "https".equals(getServerScheme()) ? 443 : 80);
  }

  /**
   * @return The version of ObvaVik (Implementation-Version of the web application's manifest),
   *         or <code>null</code> if unknown
   */
  public static String getObvaVikVersion() {
    return version;
  }

  private static String readVersion(ServletContext ctx) {
    try (InputStream in = ctx.getResourceAsStream("/META-INF/MANIFEST.MF")) {
      if (in != null) {
        String v = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
        if (v != null) return v;
      }
    } catch (IOException ex) {
      LOGGER.warn("Unable to read the manifest", ex);
    }
    // Used when the manifest is missing, unreadable or lacks the attribute; it may be null.
    return Settings.class.getPackage().getImplementationVersion();
  }

  private static File fileOf(SettingsFile file) {
    File f = FILES.get(file);
    if (f == null) {
      // Before any load there is no path to build the file from.
      if (contextPath == null) throw new IllegalStateException("Settings not initialised");
      f = new File(contextPath, file.path());
    }
    return f;
  }

}
