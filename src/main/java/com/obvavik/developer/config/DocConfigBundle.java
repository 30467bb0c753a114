/*
 * Gathers the files that make up one document configuration under /document/<name>/ of a template
 * and writes them as a bundle element. Each file is tagged with a role, an editable flag and the
 * template that defines it. load appends to the list kept by BundleBase, so loading from several
 * templates accumulates their files in call order. Static helpers list a template's valid names
 * and turn a location into a bundle.
 */
package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle is a collection of files for a particular type of configuration (e.g. document).
 */
public final class DocConfigBundle extends BundleBase implements Bundle {

  /**
   * Names must be lowercase letters only. Both load and list skip names with digits, capitals or
   * underscores.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-z]+");

  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {

      String name = f.getName();
      String role = null;
      // This test sits outside the else-if chain below, but a media template name matches none of
      // its tests, so the role stays Media Template.
      if ("media-template.psml".equals(name)) {
        role = "Media Template";
      }
      if ("document-template.psml".equals(name)) {
        role = "Document Template";
      } else if ("editor-config.xml".equals(name)) {
        role = "Editor Config";
      } else if (name.endsWith(".css")) {
        role = "Style";
      } else if (name.endsWith(".sch")) {
        role = "Schematron";
      }
      if (role != null) out.field("role", role);

      // Files under the default template's template or web folder are read-only and credited to
      // default.
      boolean isDefaultTemplate = location.startsWith(TemplateFiles.Zone.TEMPLATE.folder(Template.DEFAULT));
      boolean isDefaultWeb = location.startsWith(TemplateFiles.Zone.WEB.folder(Template.DEFAULT));

      out.field("editable", Boolean.toString(!isDefaultTemplate && !isDefaultWeb));

      if (isDefaultTemplate || isDefaultWeb) {
        out.field("definedby", "default");
      } else if (location.startsWith(TemplateFiles.Zone.TEMPLATE.folder())) {
        // Takes the path segment right after the template folder. For a remainder of
        // /acme/document/docx/editor-config.xml, the owner is acme.
        out.field("definedby", location.substring(TemplateFiles.Zone.TEMPLATE.folder().length()+1).split("/")[0]);
      }

    }
  };

  public DocConfigBundle(String name) {
    super(name);
  }

  /**
   * Loads the files of this document bundle from the specified template.
   */
  @Override
  public void load(Template template, File webapp) {
    // Returns without adding files, leaving the bundle empty, when the name is null or is not all
    // lowercase letters.
    if (name() == null || !VALID_TYPE.matcher(name()).matches()) return;
    TemplateFiles resources = new TemplateFiles(template, webapp);
    File dir = resources.get(TemplateFiles.Zone.TEMPLATE, "/document/"+name()+"/");
    File t = resources.get(TemplateFiles.Zone.TEMPLATE, "/document/"+name()+"/media-template.psml");
    // media-template.psml is preferred. document-template.psml is used only if the first is
    // missing and it exists; otherwise the missing media template file is still added.
    if (!t.exists()) {
      File old = resources.get(TemplateFiles.Zone.TEMPLATE, "/document/"+name()+"/document-template.psml");
      if (old.exists()) {
        t = old;
      }
    }
    File e = resources.get(TemplateFiles.Zone.TEMPLATE, "/document/"+name()+"/editor-config.xml");
    File[] schemas = dir.listFiles((folder, fileName) -> fileName.endsWith(".sch") && !fileName.equals("default.sch"));
    // The psml configuration contributes no template or editor config, only its schematron files.
    if (!"psml".equals(name())) {
      add(t);
      add(e);
    }
    if (schemas != null) {
      for (File v : schemas) {
        add(v);
      }
    }
    // Added last and without an existence check, like the template, editor config and docx files.
    add(resources.get(TemplateFiles.Zone.TEMPLATE, "/document/"+name()+"/default.sch"));
    if ("docx".equals(name())) {
      add(resources.get(TemplateFiles.Zone.TEMPLATE, "/document/docx/word-import-config.xml"));
      add(resources.get(TemplateFiles.Zone.TEMPLATE, "/document/docx/psml-split-config.xml"));
    }
  }

  /**
   * Outputs the files in this bundle as XML.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", "document");
    for (File f : files()) {
      // Each file is rendered by its own printer into a string, which is inserted as raw XML; the
      // try block closes that printer for each file.
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeFile(f, 0, false, ROLES);
        xml.writeXML(p.toString());
      }
    }
    xml.closeElement();
  }

  /**
   * @param location The location of a template or a file within the template folder.
   * @return The bundle for this location.
   */
  public static PSMLDocConfigBundle forLocation(String location) {
    Template kit = TemplateFactory.forLocation(location);
    if (kit == null) return null;
    String prefix = TemplateFiles.Zone.TEMPLATE.folder(kit);
    if (location.startsWith(prefix)) {
      return forTemplateLocation(location.substring(prefix.length()));
    }
    return null;
  }

  /**
   * @param template The template context.
   * @param webapp The base folder where WEB-INF is located.
   * @return The list of document configurations for this template.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(TemplateFiles.Zone.TEMPLATE, "/document/");
    File[] ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        // Hidden folders and names that fail VALID_TYPE are left out, so list and load agree on
        // which names are usable.
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches()) {
          names.add(name);
        }
      }
    }
    return names;
  }

  private static PSMLDocConfigBundle forTemplateLocation(String location) {
    Pattern pattern = Pattern.compile("/document/([a-zA-Z0-9_]+)/.*");
    Matcher m = pattern.matcher(location);
    // The whole remainder must match. For example, /document/docx/editor-config.xml yields a
    // bundle named docx, while /document/docx, with no trailing slash, gives null.
    if (m.matches()) {
      return new PSMLDocConfigBundle(m.group(1));
    }
    return null;
  }

}
