package com.obvavik.developer.config;

import com.obvavik.common.io.Template;

import java.io.File;
import java.util.List;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A bundle is a collection of files for a particular type of configuration (e.g. document).
 */
public interface Bundle extends XMLWritable {

  /**
   * @return The name of the bundle
   */
  String name();

  /**
   * @return The list of files in that bundle.
   */
  List<File> files();

  /**
   * Load files matching this bundle in the specified context.
   * @param context The template context.
   * @param webapp The base folder where WEB-INF is located.
   */
  void load(Template context, File webapp);

}
