package com.obvavik.developer;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateZone;

/**
 * Containes the folder locations for the developer.
 *
 * <p>Where a folder is specified, the path leads to a location
 * under the template.
 *
 */
public enum DeveloperZone implements TemplateZone {

  /**
   * Each zone maps to a dot-prefixed folder under the template, for example ".export"; the dot
   * keeps it out of READABLE_AND_VISIBLE listings.
   */
  EXPORT,
  DROPBOX;

  /**
   * These zones depend on the template, so callers must use folder(Template).
   */
  public String folder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This zone does not have a static folder");
  }

  @Override
  public String folder(Template template) {
    // The zone name is lower-cased, so EXPORT becomes "/.export" under the template folder.
    return TemplateFiles.Zone.TEMPLATE.folder(template)+"/."+this.name().toLowerCase();
  }

}
