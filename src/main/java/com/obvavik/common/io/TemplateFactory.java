package com.obvavik.common.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the template a location of the web application belongs to.
 */
public final class TemplateFactory {

  /** A location in a project's template or web folder: the group is the project's name. */
  private static final Pattern PROJECT = Pattern.compile("^(?:/WEB-INF/config/template|/woconfig)/([^/\\\\]+)/");

  /** A location in the default template or its web folder. */
  private static final Pattern DEFAULT = Pattern.compile("^(?:/WEB-INF/template/default|/weborganic)/");

  /** A ".." segment. */
  private static final Pattern PARENT = Pattern.compile("(^|[/\\\\])\\.\\.([/\\\\]|$)");

  private TemplateFactory() {
  }

  /**
   * @param location A location in the web application, such as
   *                 <code>/WEB-INF/config/template/acme/psml/default/document-config.xml</code>
   *                 (a template's own folder only with a trailing '/')
   * @return The template of the location, or <code>null</code> if it is in no template or has a
   *         ".." segment
   */
  public static Template forLocation(String location) {
    // A ".." segment with either separator gives null before any prefix is tried.
    if (location == null || PARENT.matcher(location).find()) return null;
    if (DEFAULT.matcher(location).find()) return Template.DEFAULT;
    Matcher m = PROJECT.matcher(location);
    // The pattern needs a '/' after the name, so "/woconfig/acme" without its trailing slash is in
    // no template.
    if (!m.find()) return null;
    try {
      return new Template(m.group(1));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

}
