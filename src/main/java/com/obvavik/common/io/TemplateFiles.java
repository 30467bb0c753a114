package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

/**
 * The files of a template in the web application.
 *
 * <p>A project's template is in <code>/WEB-INF/config/template/[name]</code> and its web files in
 * <code>/woconfig/[name]</code>; the default template is in <code>/WEB-INF/template/default</code>
 * and its web files in <code>/weborganic</code>.
 *
 * <p>A file is looked up ({@link #findFile(String)}) in the template, then in the templates of its
 * parent projects (for "acme-docs": "acme"), then in the default template.
 */
public final class TemplateFiles {

  /**
   * The zones of every template.
   */
  public enum Zone implements TemplateZone {

    /** The template's configuration files. */
    TEMPLATE("/WEB-INF/config/template", "/WEB-INF/template/default"),

    /** The template's web files. */
    WEB("/woconfig", "/weborganic");

    /** The folder holding this zone for every project. */
    private final String folder;

    /** The folder of this zone for the default template. */
    private final String defaultFolder;

    Zone(String folder, String defaultFolder) {
      this.folder = folder;
      this.defaultFolder = defaultFolder;
    }

    @Override
    public String folder() {
      return this.folder;
    }

    @Override
    public String folder(Template template) {
      // The default template has its own folders: WEB gives /weborganic for "default" and
      // /woconfig/acme for "acme".
      return template.isDefault() ? this.defaultFolder : this.folder+'/'+template.name();
    }
  }

  /** The template. */
  private final Template template;

  /** The web application's folder. */
  private final File webapp;

  /**
   * @param template The name of the template (<code>null</code> for the default), in this web application
   */
  public TemplateFiles(String template) {
    this(new Template(template));
  }

  /**
   * @param template The template, in this web application
   */
  public TemplateFiles(Template template) {
    // The context path is read once here; the folder does not follow later changes to Settings.
    this(template, new File(Settings.getContextPath()));
  }

  /**
   * @param template The template
   * @param webapp   The web application's folder
   */
  public TemplateFiles(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * @return The template
   */
  Template template() {
    return this.template;
  }

  /**
   * @return The web application's folder
   */
  public File getWebApp() {
    return this.webapp;
  }

  /**
   * @param zone The zone
   * @return The folder of the zone for this template
   */
  public File get(TemplateZone zone) {
    return new File(this.webapp, zone.folder(this.template));
  }

  /**
   * @param zone The zone
   * @param path The path in the zone
   * @return The file at that path in the zone of this template (it may not exist)
   *
   * @throws IllegalArgumentException If the path leads outside the zone
   */
  public File get(TemplateZone zone, String path) {
    try {
      return Files.descendantFile(get(zone), path);
    } catch (IOException ex) {
      // A path leaving the zone becomes unchecked here, keeping the message and the cause.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  /**
   * @param path The path in the template zone
   * @return The file at that path in this template (it may not exist)
   *
   * @throws IllegalArgumentException If the path leads outside the template
   */
  public File getFile(String path) {
    return get(Zone.TEMPLATE, path);
  }

  /**
   * @return The template folder of this template
   */
  public File getTemplateDirectory() {
    return get(Zone.TEMPLATE);
  }

  /**
   * @return The web folder of this template
   */
  public File getWebDirectory() {
    return get(Zone.WEB);
  }

  /**
   * @param path The path in the template zone
   * @return The first existing file at that path in this template, its parent projects' templates
   *         or the default template; <code>null</code> if none has it or the path leaves the template
   */
  public File findFile(String path) {
    return findFile(this.template, this.webapp, path);
  }

  /**
   * @param location A location in the web application (starting with '/')
   * @return <code>true</code> if the location is in a zone of this template and the default
   *         template has a file at the same path in that zone
   */
  public boolean overridesDefault(String location) {
    TemplateZone zone = getZone(this.template, location);
    // The default template cannot override itself.
    if (this.template.isDefault() || zone == null) return false;
    // Drops the zone folder of this template and keeps the leading '/': "/woconfig/acme/css/a.css"
    // gives "/css/a.css", looked up under /weborganic.
    String path = location.substring(zone.folder(this.template).length());
    try {
      return Files.descendantFile(new File(this.webapp, zone.folder(Template.DEFAULT)), path).exists();
    } catch (IOException ex) {
      // A path that leaves the default zone counts as not overriding.
      return false;
    }
  }

  /**
   * @param template The template
   * @param webapp   The web application's folder
   * @param path     The path in the template zone
   * @return The first existing file at that path in the template, its parent projects' templates
   *         or the default template; <code>null</code> if none has it or the path leaves the template
   */
  public static File findFile(Template template, File webapp, String path) {
    String name = template.name();
    // Each pass tries one template, then drops the last '-' part: "acme-docs-x" tries acme-docs-x,
    // acme-docs, acme, then the default (null name).
    while (true) {
      Template t = new Template(name);
      try {
        File f = Files.descendantFile(getTemplateDirectory(t, webapp), path);
        if (f.exists()) return f;
      } catch (IOException ex) {
        // A path that leaves a template folder ends the search with null, without trying the next
        // template.
        return null;
      }
      // The default template is always tried last, which ends the loop.
      if (t.isDefault()) return null;
      int dash = name.lastIndexOf('-');
      // A dash at index 0 is not a split point, so "-x" goes straight to the default.
      name = dash > 0 ? name.substring(0, dash) : null;
    }
  }

  /**
   * @param template The template
   * @param location A location in the web application (starting with '/')
   * @return The zone of the template the location is in, <code>null</code> if none
   */
  public static TemplateZone getZone(Template template, String location) {
    if (location == null) return null;
    for (Zone zone : Zone.values()) {
      // The added '/' keeps "/woconfig/acme" from matching "/woconfig/acme-docs/..." and leaves
      // out the zone folder itself.
      if (location.startsWith(zone.folder(template)+'/')) return zone;
    }
    return null;
  }

  /**
   * @param template The template
   * @param webapp   The web application's folder
   * @return The template folder of the template
   */
  public static File getTemplateDirectory(Template template, File webapp) {
    return new File(webapp, Zone.TEMPLATE.folder(template));
  }

  /**
   * @param template The template
   * @param webapp   The web application's folder
   * @return The web folder of the template
   */
  public static File getWebDirectory(Template template, File webapp) {
    return new File(webapp, Zone.WEB.folder(template));
  }

}
