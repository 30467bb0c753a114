package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns a list of files in the project.
 *
 * <p>It requires a project and returns a list of files with their attributes, not the actual contents.
 * If there is no Template Owner, a "no-style-owner" element is returned.
 * If a file doesn't exist, it is flagged as not found.
 */
@Requires(database = true, group = true)
public final class GetProjectFiles implements Generator, SingleCheck {

  /**
   * Path to webapp
   */
  private volatile File webapp = null;

  /**
   * With a group, the "schema" and "member" locations need the project configure check; everything
   * else, including requests without a group, needs the develop check.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    String location = req.getParameter(StandardParameters.location);
    if (group != null && ("schema".equals(location) || "member".equals(location))) return new ConfigureProjectCheck(group);
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Set on the first request; the field is volatile so requests on other threads see the value.
    if (this.webapp == null) this.webapp = new File(Settings.getContextPath());
    // Get the writer
    XMLWriter xml = res.getXMLWriter();
    // Make sure we have a template
    String template = GroupRule.getTemplate(group);
    // Without a template there is nothing to list, so only the "no-style-owner" element is
    // written.
    if (template != null) {
      // Get the zones
      List<TemplateZone> zones = toZones(req);
      // Find out what we must recurse into
      String location = req.getParameter(StandardParameters.location);
      // A null location lists each zone folder in full.
      toXML(xml, new Template(template), zones, location);
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  /**
   * @param xml      The XML writer.
   * @param template The template.
   * @param zones    The zones between which to get the template files.
   * @param location Non-null if we must only include files under that subdir for template directories
   *
   * @throws IOException Should an I/O exception be thrown while listing the files.
   */
  private void toXML(XMLWriter xml, Template template, List<TemplateZone> zones, String location) throws IOException {
    TemplateFiles resources = new TemplateFiles(template, this.webapp);
    for (TemplateZone zone : zones) {
      File root = new File(this.webapp, zone.folder(template));
      // The location is resolved inside each zone folder. One that normalises outside the folder,
      // such as "../x", silently skips that zone instead of failing the request.
      if (location != null) {
        Path base = root.toPath().normalize();
        root = new File(root, location);
        if (!root.toPath().normalize().startsWith(base)) continue;
      }
      toXML(root, xml, resources);
    }
  }

  /**
   * Adds the listing for the given file.
   *
   * @param f The file to add.
   * @param xml The XML writer.
   * @param resources The template files.
   *
   * @throws IOException Should an I/O exception be thrown while listing the files.
   */
  public void toXML(File f, XMLWriter xml, TemplateFiles resources) throws IOException {
    // The path relative to the web application root, with a leading slash, is used both as the
    // attribute and for the override lookup.
    String location = '/' + Files.path(this.webapp, f);
    xml.openElement("file");
    {
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // A missing file still gets an element with its name and path, flagged with status
      // "not-found".
      if (f.exists()) {
        if (f.isDirectory()) {
          xml.attribute("type", "folder");
          // Recurse if directory
          for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
            toXML(x, xml, resources);
          }
        } else {
          String type = Medias.getMediaType(f);
          boolean isText = Medias.isText(type);
          boolean overrides = resources.overridesDefault(location);
          xml.attribute("type", "file");
          // The media type attribute is omitted when the type is unknown.
          if (type != null) xml.attribute("mediatype", type);
          xml.attribute("length", Long.toString(f.length()));
          xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
          xml.attribute("text", Boolean.toString(isText));
          xml.attribute("overrides", Boolean.toString(overrides));
        }
      } else {
        xml.attribute("status", "not-found");
      }
    }
    xml.closeElement();
  }

  /**
   * @param req The generator request.
   *
   * @return The list of zones whose files are to be listed.
   */
  private static List<TemplateZone> toZones(GeneratorRequest req) {
    List<TemplateZone> zones = new ArrayList<TemplateZone>();
    // Defaults to "template" when the parameter is absent. Names are case-insensitive, unknown
    // names are ignored, and a repeated name lists that zone twice; "Template,export" gives
    // TEMPLATE then EXPORT.
    String[] p = Strings.split(req.getParameter(StandardParameters.zones, "template"), ',');
    for (String z : p) {
      if ("template".equalsIgnoreCase(z)) zones.add(TemplateFiles.Zone.TEMPLATE);
      if ("dropbox".equalsIgnoreCase(z)) zones.add(DeveloperZone.DROPBOX);
      if ("export".equalsIgnoreCase(z)) zones.add(DeveloperZone.EXPORT);
    }
    return zones;
  }

}
