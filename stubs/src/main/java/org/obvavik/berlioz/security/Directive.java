// Small replacement of an outside library (berlioz security), written from its callers.
package org.obvavik.berlioz.security;

/**
 * The directives of a Content-Security-Policy used here.
 */
public enum Directive {

  BASE_URI,
  CONNECT_SRC,
  DEFAULT_SRC,
  FRAME_ANCESTORS,
  FRAME_SRC,
  IMG_SRC,
  OBJECT_SRC,
  REPORT_TO,
  REPORT_URI,
  SCRIPT_SRC,
  STYLE_SRC;

  /** The name in the header, such as "script-src". */
  private final String header = name().toLowerCase().replace('_', '-');

  /** @return the directive's name in the header, such as "script-src" */
  @Override
  public String toString() {
    return this.header;
  }

}
