package com.obvavik.common.io;

/**
 * A zone of a template: a folder of the web application holding some of the template's files.
 */
public interface TemplateZone {

  /**
   * @return The folder holding this zone for every template, relative to the web application
   *         (starting with '/')
   *
   * @throws UnsupportedOperationException If the zone has no folder outside a template
   */
  String folder() throws UnsupportedOperationException;

  /**
   * @param template The template
   * @return The folder of this zone for the template, relative to the web application (starting
   *         with '/', no trailing '/')
   */
  String folder(Template template);

}
