package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle that gathers the following files for a URL type, all defined in the templates zone:
 *
 * <ul>
 *   <li><i>URL Template</i>: .../url/${urltype}/url-template.psml</li>
 *   <li><i>URL Config</i>: .../url/${urltype}/url-config.xml</li>
 *   <li><i>Editor Config</i>: .../url/${urltype}/editor-config.xml</li>
 *   <li><i>Schematron</i>: .../url/${urltype}/*.sch, with default.sch last</li>
 * </ul>
 */
public final class URLConfigBundle extends BundleBase implements Bundle {

  /**
   * Valid identifiers for a URL.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-zA-Z0-9_]+");

  /**
   * Universal printer roles for files in the bundle.
   */
  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {
      // role
      String name = f.getName();
      // Files matching none of these names get no role field.
      String role = null;
      if ("url-template.psml".equals(name)) {
        role = "URL Template";
      } else if ("url-config.xml".equals(name)) {
        role = "URL Config";
      } else if ("editor-config.xml".equals(name)) {
        role = "Editor Config";
      } else if (name.endsWith(".sch")) {
        role = "Schematron";
      }
      if (role != null) out.field("role", role);
      // editable
      boolean isDefaultTemplate = location.startsWith(Zone.TEMPLATE.folder(Template.DEFAULT));
      boolean isDefaultWeb = location.startsWith(Zone.WEB.folder(Template.DEFAULT));
      out.field("editable", Boolean.toString(!isDefaultTemplate && !isDefaultWeb));
      // definedby
      if (isDefaultTemplate || isDefaultWeb) {
        out.field("definedby", "default");
      } else if (location.startsWith(Zone.TEMPLATE.folder())) {
        // The template name is the first path segment after the templates folder and its
        // separator.
        out.field("definedby", location.substring(Zone.TEMPLATE.folder().length() + 1).split("/")[0]);
      }
    }
  };

  public URLConfigBundle(String name) {
    super(name);
  }

  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    File dir = resources.get(Zone.TEMPLATE, "/url/"+name()+"/");
    File t = resources.get(Zone.TEMPLATE, "/url/"+name()+"/url-template.psml");
    File c = resources.get(Zone.TEMPLATE, "/url/"+name()+"/url-config.xml");
    File e = resources.get(Zone.TEMPLATE, "/url/"+name()+"/editor-config.xml");
    // Other schematron files come first, in the order listFiles returns, which is not guaranteed
    // to be sorted; default.sch is excluded here so it can be added last.
    File[] schemas = dir.listFiles((d, n) -> n.endsWith(".sch") && !n.equals("default.sch"));
    add(t);
    add(c);
    add(e);
    // A missing or unreadable folder gives null and simply adds no extra schematrons.
    if (schemas != null) for (File v : schemas) {
      add(v);
    }
    // default.sch is added last, whether or not it exists.
    File v = resources.get(Zone.TEMPLATE, "/url/"+name()+"/default.sch");
    add(v);
  }

  @Override
  public void toXML(XMLWriter out) {
    // Writes straight into the given writer, so unlike the publication bundle no intermediate
    // printer is needed.
    UniversalPrinter xml = new UniversalPrinter(new XMLOutputPrinter(out));
    xml.startObject("bundle");
    xml.field("name", name());
    xml.field("type", "url");
    for (File f : files()) {
      xml.writeFile(f, 0, false, ROLES);
    }
    xml.endObject();
  }

  /**
   * Lists the URL types for this template.
   *
   * <p>Looks for the folder representing each URL type in the templates folder.
   *
   * @param template the template to explore
   * @param webapp the location of the webapp where the library can be found.
   *
   * @return the list of URL names.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(Zone.TEMPLATE, "/url/");
    // listFiles returns null when the folder is missing or not a directory.
    File[] ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        // Names may contain only letters, digits and underscores; hyphens are not accepted here.
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches()) {
          names.add(name);
        }
      }
    }
    return names;
  }

}
