/*
 * Maps a bundle type string to its bundle class, both to create a bundle by name and to list the
 * names a template offers. The recognised types are document, psml-document, url and publication.
 * For any other type, including null, getInstance returns null and list returns an empty list.
 * Location lookups go through DocConfigBundle.forLocation.
 */
package com.obvavik.developer.config;

import com.obvavik.common.io.Template;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Create bundle instances.
 */
/* package */ final class Bundles {
  private Bundles() {}

  static Bundle getInstance(String type, String name) {
    if ("document".equals(type)) {
      return new DocConfigBundle(name);
    } else if ("psml-document".equals(type)) {
      return new PSMLDocConfigBundle(name);
    } else if ("url".equals(type)) {
      return new URLConfigBundle(name);
    } else if ("publication".equals(type)) {
      return new PublicationConfigBundle(name);
    }
    return null;
  }

  static Bundle forLocation(String location) {
    return DocConfigBundle.forLocation(location);
  }

  static List<String> list(Template template, File webapp, String type) {
    if ("document".equals(type)) {
      return DocConfigBundle.list(template, webapp);
    } else if ("psml-document".equals(type)) {
      return PSMLDocConfigBundle.list(template, webapp);
    } else if ("url".equals(type)) {
      return URLConfigBundle.list(template, webapp);
    } else if ("publication".equals(type)) {
      return PublicationConfigBundle.list(template, webapp);
    }
    return Collections.emptyList();
  }

}
