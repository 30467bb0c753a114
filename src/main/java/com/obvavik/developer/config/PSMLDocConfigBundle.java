/*
 * Gathers the files of one PSML processing configuration under /psml/<name>/ and writes them as a
 * psml-document bundle. Each file is tagged with a role, an editable flag and the template that
 * defines it. Names come from both the template and web zones. load appends files to the list kept
 * by BundleBase, so repeated loads accumulate. Unlike DocConfigBundle, serialisation writes
 * straight into the caller's XMLWriter through a single printer.
 */
package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle is a collection of files for a particular type of configuration (e.g. document).
 */
public final class PSMLDocConfigBundle extends BundleBase implements Bundle {

  /**
   * Allows letters of either case, digits and underscores, which is wider than DocConfigBundle's
   * lowercase-only rule.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-zA-Z0-9_]+");

  private static final String DOCUMENT_CSS = "document.css";

  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {

      String name = f.getName();
      String role = null;
      if ("document-template.psml".equals(name)) {
        role = "Document Template";
      } else if ("document-config.xml".equals(name)) {
        role = "Document Config";
      } else if ("editor-config.xml".equals(name)) {
        role = "Editor Config";
      } else if (name.endsWith(".css")) {
        role = "Style";
      } else if (name.endsWith(".sch")) {
        role = "Schematron";
      }
      if (role != null) out.field("role", role);

      boolean isDefaultTemplate = location.startsWith(TemplateFiles.Zone.TEMPLATE.folder(Template.DEFAULT));
      boolean isDefaultWeb = location.startsWith(TemplateFiles.Zone.WEB.folder(Template.DEFAULT));

      out.field("editable", Boolean.toString(!isDefaultTemplate && !isDefaultWeb));

      // Files from the default template's zones are credited to default. Other template files are
      // credited to the segment after the template folder, so a remainder of
      // /acme/psml/x/document.css gives acme.
      if (isDefaultTemplate || isDefaultWeb) {
        out.field("definedby", "default");
      } else if (location.startsWith(TemplateFiles.Zone.TEMPLATE.folder())) {
        out.field("definedby", location.substring(TemplateFiles.Zone.TEMPLATE.folder().length()+1).split("/")[0]);
      }

    }
  };

  public PSMLDocConfigBundle(String name) {
    super(name);
  }

  /**
   * Loads the files of this PSML document bundle from the specified template.
   */
  @Override
  public void load(Template template, File webapp) {
    // A null or invalid name leaves the bundle empty.
    if (name() == null || !VALID_TYPE.matcher(name()).matches()) return;
    TemplateFiles resources = new TemplateFiles(template, webapp);
    File dir = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/");
    File t = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/document-template.psml");
    File c = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/document-config.xml");
    File e = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/editor-config.xml");
    File s;
    // The default template keeps its stylesheet in the web zone at /psml/<name>/document.css;
    // other templates keep it in the template zone under a style subfolder.
    if (template.isDefault()) {
      s = resources.get(TemplateFiles.Zone.WEB, "/psml/"+name()+"/"+DOCUMENT_CSS);
    } else {
      s = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/style/"+DOCUMENT_CSS);
    }
    // default.sch is excluded here so that it is added exactly once below, after the other
    // schemas.
    File[] schemas = dir.listFiles((folder, fileName) -> fileName.endsWith(".sch") && !fileName.equals("default.sch"));
    // Files are added in a fixed order without existence checks: template, document config, editor
    // config, other schematrons, default.sch, then the stylesheet.
    add(t);
    add(c);
    add(e);
    if (schemas != null) {
      for (File v : schemas) {
        add(v);
      }
    }
    File v = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/"+name()+"/default.sch");
    add(v);
    add(s);
  }

  /**
   * Outputs the files in this bundle as XML.
   */
  @Override
  public void toXML(XMLWriter xml) {
    // The printer wraps the caller's writer, so the bundle goes straight into it rather than being
    // built as a string first.
    UniversalPrinter out =  new UniversalPrinter(new XMLOutputPrinter(xml));
    out.startObject("bundle");
    out.field("name", name());
    out.field("type", "psml-document");
    for (File f : files()) {
      out.writeFile(f, 0, false, ROLES);
    }
    out.endObject();
  }

  /**
   * @param template The template context.
   * @param webapp The base folder where WEB-INF is located.
   * @return The list of PSML processing configurations for this template.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(TemplateFiles.Zone.TEMPLATE, "/psml/");
    File[] ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches()) {
          names.add(name);
        }
      }
    }
    // Web-zone names are appended only if the template zone did not already list them, so
    // template-zone names come first.
    documents = resources.get(TemplateFiles.Zone.WEB, "/psml/");
    ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches() && !names.contains(name)) {
          names.add(name);
        }
      }
    }
    return names;
  }

}
