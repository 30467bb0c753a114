/*
 * Handles a request to create an empty file or folder at a webapp-relative location inside the
 * project's own template kit. Both getPermissionCheck and process resolve the template kit from
 * the location parameter, and permission is granted only when that kit is not the default and its
 * name equals the group's template. process then requires the target to lie inside the folder of
 * the zone the location maps to. It creates the folder or empty file, records a new file in the
 * template history, and describes the outcome as a single "file" XML element.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Create a new folder or file in the selected project.
 *
 * <p>This service will create an empty file that can be edited later.
 *
 * <p>This service requires the following parameters:<ul>
 * <li>location</li>
 * </ul>
 *
 * <p>The optional <code>type</code> parameter ("folder" or "file") overrides
 * the guess based on the file extension.
 *
 */
@Requires(database=true, group=true, parameters="location")
public final class CreateProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // need a project
    Group group = req.getGroup();
    // Without a group there is no project template to compare against, so the request is refused
    // before any location lookup.
    if (group == null) return new ForbiddenCheck();

    // template must match the project
    String owner = GroupRule.getTemplate(group);
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // A null kit, the default kit or a kit named after another template all fall through to
    // ForbiddenCheck.
    if (kit != null && !kit.isDefault() && kit.name().equals(owner))
      return new DevelopCheck();

    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // we need all these parameters
    Group group = req.getGroup();
    XMLWriter xml = res.getXMLWriter();
    String owner = GroupRule.getTemplate(group);
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      // The location is resolved against the webapp root, so it must be a full webapp path such as
      // "/WEB-INF/template/myproj/page.xsl".
      File f = new File(resources.getWebApp(), location);

      // folder or file?
      String type = req.getParameter(StandardParameters.type);
      // An explicit type parameter wins: "folder" gives a folder and any other value a file.
      // Without it, "/x/styles" has no extension and becomes a folder, while "/x/page.xsl" has
      // extension "xsl" and becomes a file.
      boolean isFolder = type != null ? "folder".equals(type)
          : FilenameUtils.getExtension(location).length() == 0;

      // file only allowed in designated folders
      TemplateZone zone = TemplateFiles.getZone(template, location);
      // A location that maps to no zone, or resolves outside that zone's root folder, is refused.
      boolean isAllowed = zone != null && Files.isDescendantOf(resources.get(zone), f);

      boolean created = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // A refused request still gets the file element, marked "forbidden", and no error status is
      // set.
      if (!template.isDefault() && isAllowed) {
        // An existing target is never overwritten; the client gets a bad request instead.
        if (f.exists()) {
          res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");
        } else {
          if (isFolder) {
            xml.attribute("type", "folder");
            // mkdirs also creates missing parent folders and returns false when nothing was made,
            // so the status then stays OK rather than CREATED.
            created = f.mkdirs();
          } else {
            xml.attribute("type", "file");
            String media = Medias.getMediaType(f);
            if (media != null) xml.attribute("mediatype", media);
            created = f.createNewFile();
            xml.attribute("length", "0");
            xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
            if (created) {
              xml.attribute("status", "created");
            }
            // save in history
            TemplateHistory history = new TemplateHistory(resources);
            // The history entry is keyed by the file's path from the zone root, given a leading
            // slash.
            history.backup(zone, "/" + Files.path(resources.get(zone), f));
          }
          // CREATED is reported only when the folder or file was actually made by this call.
          res.setStatus(created?GeneratorStatus.CREATED : GeneratorStatus.OK);
        }
      } else {
        xml.attribute("status", "forbidden");
      }
      xml.closeElement();

    } else {
      // A group whose template rule gives no name gets only this empty marker element.
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
