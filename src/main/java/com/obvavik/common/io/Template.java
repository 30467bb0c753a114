package com.obvavik.common.io;

/**
 * A template (kit): the configuration files of a project, named after the project, or the default
 * template that ObvaVik ships.
 */
public final class Template {

  /** The name of the default template. */
  private static final String DEFAULT_NAME = "default";

  /** The default template. */
  public static final Template DEFAULT = new Template(DEFAULT_NAME);

  /** The name of the template. */
  private final String name;

  /**
   * @param name The name of the template (a project name); <code>null</code> or empty for the
   *             default template
   *
   * @throws IllegalArgumentException If the name cannot be a folder name
   */
  public Template(String name) {
    // Null and empty both give the name of DEFAULT.
    if (name == null || name.isEmpty()) name = DEFAULT_NAME;
    // The name becomes a folder segment, so separators are refused, as is a leading '.', which
    // also covers ".." and hidden folders such as .history.
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith("."))
      throw new IllegalArgumentException("Invalid template name: "+name);
    this.name = name;
  }

  /**
   * @return The name of this template
   */
  public String name() {
    return this.name;
  }

  /**
   * @return <code>true</code> if this is the default template
   */
  public boolean isDefault() {
    // Compares names, not identity, so any Template named "default" counts as the default.
    return DEFAULT_NAME.equals(this.name);
  }

  /**
   * @param name The name of a template
   * @return <code>true</code> if the name is that of the default template or if there is none
   */
  public static boolean isDefault(String name) {
    return name == null || name.isEmpty() || DEFAULT_NAME.equals(name);
  }

  @Override
  public String toString() {
    return this.name;
  }

}
