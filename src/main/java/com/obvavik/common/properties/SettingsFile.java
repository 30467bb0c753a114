package com.obvavik.common.properties;

/**
 * The settings files of ObvaVik, each a properties file in XML (as {@link java.util.Properties}
 * reads and writes them) in the web application's <code>WEB-INF/sysconfig</code> folder.
 */
public enum SettingsFile {

  /** Values used when the global settings do not define them. */
  GLOBAL_DEFAULT("global-properties-default.xml"),

  /** The global settings of this server, as set by the administrator (through Setup). */
  GLOBAL("global-properties.xml"),

  /** The database connection: DBDriver, DBURL, DatabaseType, HostName, DatabaseName, LoginName. */
  DATABASE("database-properties.xml"),

  /** The JDO persistence manager factory options (other than the connection, from DATABASE). */
  JDO("jdo-properties.xml"),

  /** The media types by file extension. */
  MIME("mime-properties.xml"),

  /** The default properties of groups. */
  GROUP("group-properties.xml"),

  /** The default properties of projects, those a project's <code>config/project.properties</code> overrides. */
  PROJECT_DEFAULT("project-properties-default.xml");

  /** The folder of the settings files, relative to the web application. */
  static final String FOLDER = "WEB-INF/sysconfig/";

  /** The file name. */
  private final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }

  /**
   * @return The path of this file relative to the web application, e.g. <code>WEB-INF/sysconfig/global-properties.xml</code>
   */
  public String path() {
    // FOLDER ends with a slash, so the name joins without a separator; File accepts "/" on every
    // platform.
    return FOLDER + this.filename;
  }

}
