/*
 * Lists the default kit's resources that developers may edit as a nested XML tree of "file"
 * elements. The listing is drawn from two zones, the TEMPLATE and WEB folders of the default kit.
 * An optional location narrows it to a subfolder inside each zone, and a zone whose resolved
 * subfolder falls outside its base is skipped. The recursive toXML walks folders through the
 * readable-and-visible filter and a per-zone list of allowed names. It writes size, media type,
 * modification time and a text flag for each file. Any developer passes the permission check.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Retrieve all editable resources for the default template.
 *
 * <p>This is used simply to display what developers can edit.
 *
 */
@Requires(database=true)
public final class GetDefaultFiles implements Generator, SingleCheck {

  /**
   * The webapp root is computed lazily on the first request; volatile makes it visible across
   * request threads.
   */
  private volatile File webapp = null;

  public GetDefaultFiles() {}

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No location-based restriction applies here, since only default-kit folders are ever listed.
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    XMLWriter xml = res.getXMLWriter();
    String location = req.getParameter(StandardParameters.location);
    toXML(xml, location);
    xml.flush();
  }

  /**
   * This can only return information about WEB-INF/template/default and weborganic folders.
   *
   * @param xml      The XML writer.
   * @param location The subfolder within each zone, may be null.
   * @throws IOException If unable to write to xml
   */
  private void toXML(XMLWriter xml, String location) throws IOException {
    TemplateFiles resources = new TemplateFiles(Template.DEFAULT);
    // Each zone contributes one root element, so with no location both zone folders appear.
    for (TemplateFiles.Zone zone : EnumSet.of(TemplateFiles.Zone.TEMPLATE, TemplateFiles.Zone.WEB)) {
      File base = new File(this.webapp, zone.folder(Template.DEFAULT));
      File root = base;
      if (location != null) {
        root = new File(base, location);
        // The comparison uses canonical paths, so "../" segments are resolved first: base
        // "/w/default" with location "../other" becomes "/w/other" and that zone is skipped.
        if (!isWithin(base, root)) continue;
      }
      toXML(root, xml, resources, zone);
    }
  }

  private static boolean isWithin(File base, File f) throws IOException {
    String b = base.getCanonicalPath();
    String p = f.getCanonicalPath();
    // Appending the separator stops a sibling such as "/w/default2" from matching base
    // "/w/default"; the equality test lets the base itself through.
    return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
  }

  private void toXML(File f, XMLWriter xml, TemplateFiles resources, TemplateFiles.Zone zone) throws IOException {
    // This webapp path with a leading slash is used both as the path attribute and as the parent
    // location the filters test children against.
    String location = "/"+Files.path(this.webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // children
        for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
          // The filter receives the parent folder's location together with the child, so decisions
          // depend on where the child sits.
          if (filter(location, x, zone)) {
            toXML(x, xml, resources, zone);
          }
        }
      } else {
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        xml.attribute("type", "file");
        if (type != null) xml.attribute("mediatype", type);
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        xml.attribute("text", Boolean.toString(isText));
      }
    } else {
      // A location naming a subfolder that does not exist yields a not-found element for that
      // zone.
      xml.attribute("status", "not-found");
    }
    xml.closeElement();
  }

  private boolean filter(String location, File f, TemplateFiles.Zone zone) {
    if (TemplateFiles.Zone.WEB == zone) {
      return filterWeb(location, f);
    } else if (TemplateFiles.Zone.TEMPLATE == zone) {
      return filterTemplate(location, f);
    }
    // Zones other than TEMPLATE and WEB list no children.
    return false;
  }

  private boolean filterWeb(String location, File f) {
    String name = f.getName();
    // Directly under "/weborganic" only the entries named email and document pass. Deeper down
    // every file passes, but folders pass only below "/weborganic/document" or
    // "/weborganic/email".
    if ("/weborganic".equals(location)) {
      return "email".equals(name) || "document".equals(name);
    } else if (f.isFile()) {
      return true;
    } else if (location.startsWith("/weborganic/document")) {
      return true;
    } else if (location.startsWith("/weborganic/email")) {
      return true;
    }
    return false;
  }

  private boolean filterTemplate(String location, File f) {
    // Files always pass; folders are restricted by their parent's location.
    if (f.isFile()) return true;
    String name = f.getName();
    // template folder
    if (location.startsWith("/WEB-INF/template/default/")) return true;
    else if ("/WEB-INF/template/default".equals(location)) {
      if ("batch".equals(name)) return true;
      if ("document".equals(name)) return true;
      if ("folder".equals(name)) return true;
      if ("group".equals(name)) return true;
      if ("index".equals(name)) return true;
      if ("newgroup".equals(name)) return true;
      if ("notification".equals(name)) return true;
      if ("publish".equals(name)) return true;
      if ("publication".equals(name)) return true;
      if ("psml".equals(name)) return true;
      if ("url".equals(name)) return true;
    }
    return false;
  }
}
