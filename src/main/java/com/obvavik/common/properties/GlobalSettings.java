package com.obvavik.common.properties;

/**
 * Typed reads of the global settings ({@link SettingsFile#GLOBAL}), falling back on the global
 * defaults ({@link SettingsFile#GLOBAL_DEFAULT}) for the settings the global file lacks.
 */
public final class GlobalSettings {

  private GlobalSettings() {
  }

  /**
   * @param name The name of the setting
   * @return The value of the setting or of its default, or <code>null</code>
   */
  public static String get(String name) {
    String value = Settings.get(SettingsFile.GLOBAL, name);
    // A setting present in the global file, even empty, hides its default; only a missing one
    // falls back.
    return value != null ? value : Settings.get(SettingsFile.GLOBAL_DEFAULT, name);
  }

  /**
   * @param name The name of the setting
   * @param def  The value if the setting is missing
   * @return The value of the setting
   */
  public static String getString(String name, String def) {
    String value = get(name);
    return value == null ? def : value;
  }

  /**
   * @param name The name of the setting
   * @param def  The value if the setting is missing or not a number
   * @return The value of the setting
   */
  public static int getInt(String name, int def) {
    String value = get(name);
    try {
      // Surrounding spaces are ignored: " 12 " gives 12, while "12a" or a number beyond the int
      // range gives the default.
      return value == null ? def : Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /**
   * @param name The name of the setting
   * @param def  The value if the setting is missing or not a number
   * @return The value of the setting
   */
  public static long getLong(String name, long def) {
    String value = get(name);
    try {
      return value == null ? def : Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /**
   * @param name The name of the setting
   * @param def  The value if the setting is missing
   * @return <code>true</code> if the value is "true" (ignoring case); the default if missing
   */
  public static boolean getBoolean(String name, boolean def) {
    String value = get(name);
    // Any other value, such as "yes" or "1", reads as false rather than as the default.
    return value == null ? def : "true".equalsIgnoreCase(value.trim());
  }

  /**
   * @return The name of the global template (<code>globalTemplate</code>), or <code>null</code>
   */
  public static String getGlobalTemplate() {
    return getGlobalTemplate(null);
  }

  /**
   * @param def The name if no global template is set
   * @return The name of the global template (<code>globalTemplate</code>)
   */
  public static String getGlobalTemplate(String def) {
    String template = get("globalTemplate");
    // An empty globalTemplate counts as unset, unlike other settings, where an empty value is
    // kept.
    return template == null || template.isEmpty() ? def : template;
  }

  /**
   * @return The prefix of the site's URL paths, also the folder of the documents in the web
   *         application (<code>sitePrefix</code>, <code>/ps</code> by default)
   */
  public static String getSitePrefix() {
    return getString("sitePrefix", "/ps");
  }

  /**
   * @return The host name of the website (<code>webSiteAddress</code>), <code>localhost</code> by default
   */
  public static String getWebsiteAddress() {
    return getString("webSiteAddress", "localhost");
  }

}
