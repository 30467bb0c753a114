package com.obvavik.developer.config;

import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle that gathers the following files for a publication type:
 *
 * <ul>
 *   <li><i>Publication Config, must be defined in templates zone</i>: .../template/publication/${publication-type}/publication-config.xml</li>
 *   <li><i>Word Export Config, must be defined in templates zone</i>: .../template/publication/${publication-type}/word-export-config.xml</li>
 *   <li><i>Word Export Template, must be defined in templates zone</i>: .../template/publication/${publication-type}/word-export-template.docx</li>
 *   <li><i>PDF Export Config, must be defined in templates zone</i>: .../template/publication/${publication-type}/pdf-export-config.xml</li>
 * </ul>
 */
public final class PublicationConfigBundle extends BundleBase implements Bundle {

  /**
   * Universal printer roles for files in the bundle.
   */
  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {
      // Every file in this bundle is given the same role, whichever of the four it is.
      out.field("role", "Publication Config");
      // Files under the default template, in either the templates or the web zone, are read-only
      // and reported as defined by "default".
      boolean isDefaultTemplate = location.startsWith(Zone.TEMPLATE.folder(Template.DEFAULT));
      boolean isDefaultWeb = location.startsWith(Zone.WEB.folder(Template.DEFAULT));
      out.field("editable", Boolean.toString(!isDefaultTemplate && !isDefaultWeb));
      if (isDefaultTemplate || isDefaultWeb) {
        out.field("definedby", "default");
      } else if (location.startsWith(Zone.TEMPLATE.folder())) {
        // The template name is the first path segment after the templates folder and its
        // separator, e.g. "<templates>/acme/publication/x/..." gives "acme".
        out.field("definedby", location.substring(Zone.TEMPLATE.folder().length() + 1).split("/")[0]);
      }
    }
  };

  /**
   * Protected constructor.
   * 
   * @param name the name of the publication type for which this bundle was defined.
   */
  protected PublicationConfigBundle(String name) {
    super(name);
  }

  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    // Order of adding fixes the order in which files are printed by toXML.
    add(resources.get(Zone.TEMPLATE, "/publication/" + name() + "/publication-config.xml"));
    add(resources.get(Zone.TEMPLATE, "/publication/" + name() + "/word-export-config.xml"));
    add(resources.get(Zone.TEMPLATE, "/publication/" + name() + "/word-export-template.docx"));
    add(resources.get(Zone.TEMPLATE, "/publication/" + name() + "/pdf-export-config.xml"));
  }

  @Override
  public void toXML(XMLWriter out) throws IOException {
    out.openElement("bundle");
    out.attribute("name", name());
    out.attribute("type", "publication");
    for (File f : files()) {
      // A fresh printer per file; its XML text is copied into the bundle element and the printer
      // is closed before the next file.
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeFile(f, 0, false, ROLES);
        out.writeXML(p.toString());
      }
    }
    out.closeElement();
  }

  /**
   * Retrieves the bundle the specified location might be in.
   *
   * <p>Only a location in the <code>templates</code> zone of the template matching the location
   * can be defined for a publication type.
   *
   * @param location  the relative path
   *
   * @return The publication bundle to which this location belongs, or <code>null</code>.
   */
  public static PublicationConfigBundle forLocation(String location) {
    // Yields null when no template matches the location, or when the location is outside that
    // template's templates zone.
    Template kit = TemplateFactory.forLocation(location);
    if (kit == null) return null;
    String prefix = Zone.TEMPLATE.folder(kit);
    // Strips the zone prefix so the remainder starts with "/publication/..." as
    // forTemplateLocation expects.
    if (location.startsWith(prefix)) return forTemplateLocation(location.substring(prefix.length()));
    return null;
  }

  /**
   * Lists the publication types for this template.
   *
   * <p>Looks for the folder representing each publication type in the templates folder.
   *
   * @param template the template to explore
   * @param webapp the location of the webapp where the library can be found
   *
   * @return the list of publication type names.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(Zone.TEMPLATE, "/publication/");
    // listFiles can return null even when the folder exists, for instance when it is not a
    // directory or cannot be read.
    if (documents.exists() && documents.listFiles() != null) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        // Only visible folders whose names pass the publication type check are listed; plain files
        // are skipped.
        if (f.isDirectory() && !f.isHidden() && Publications.isValidPublicationType(name)) {
          names.add(name);
        }
      }
    }
    return names;
  }

  /**
   * Retrieves the bundle the specified location might be in.
   *
   * @param location  the relative path in the templates zone
   *
   * @return The publication bundle to which this file belongs, or <code>null</code>.
   */
  private static PublicationConfigBundle forTemplateLocation(String location) {
    // Matches only paths with a publication type segment followed by "/", so
    // "/publication/book/x.xml" gives "book" but "/publication/book" gives null.
    Pattern pattern = Pattern.compile("/publication/([a-zA-Z0-9_\\-]+)/.*");
    Matcher m = pattern.matcher(location);
    if (m.matches()) {
      return new PublicationConfigBundle(m.group(1));
    }
    return null;
  }

}
