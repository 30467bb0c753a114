package com.obvavik.developer.config;

import java.io.File;
import java.util.Locale;

/**
 * The type of a developer resource, from its file extension.
 */
public enum ResourceType {

  /** XSLT templates (.xsl, .xslt). */
  XSLT("xsl", "xslt"),

  /** Schematron schemas (.sch). */
  SCHEMATRON("sch"),

  /** XML Schemas (.xsd). */
  SCHEMA("xsd"),

  /** PageSeeder documents (.psml). */
  PSML("psml"),

  /** Other XML files (.xml). */
  XML("xml"),

  /** Stylesheets (.css). */
  CSS("css"),

  /** Scripts (.js). */
  JAVASCRIPT("js"),

  /** JSON files (.json). */
  JSON("json"),

  /** Properties files (.properties). */
  PROPERTIES("properties"),

  /** Images. */
  IMAGE("png", "jpg", "jpeg", "gif", "svg", "ico"),

  /** Any other file. */
  OTHER;

  private final String[] extensions;

  ResourceType(String... extensions) {
    this.extensions = extensions;
  }

  /**
   * @param file The file.
   * @return The type matching the extension of the file name, OTHER if none does.
   */
  public static ResourceType getType(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // Only the text after the last dot counts, lowercased, so "Logo.PNG" gives "png" and
    // "a.tar.gz" gives "gz"; a name with no dot gives an empty extension, which no type lists.
    String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    // Types are tried in declaration order and the first that lists the extension wins; OTHER
    // lists none and is reached only through the final return.
    for (ResourceType type : values()) {
      for (String e : type.extensions) {
        if (e.equals(ext)) return type;
      }
    }
    return OTHER;
  }

  /**
   * @return The type name in lower case, as written out.
   */
  @Override
  public String toString() {
    // The constant name is lowercased, so JAVASCRIPT is written as "javascript", not as its
    // extension "js".
    return name().toLowerCase(Locale.ROOT);
  }

}
