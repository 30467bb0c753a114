/*
 * Deletes a file or a whole folder tree at a webapp-relative location inside the project's own
 * template kit. Permission uses the same kit test as file creation, but returns the
 * project-configuration check for the group rather than a developer check. process confines the
 * target to the folder of the zone the location maps to, removes it, and logs a security event on
 * success. It reports the result as one "file" XML element. Naming the project's
 * config/project.properties also clears the cached group properties for the owner template.
 */
package com.obvavik.developer;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Delete a file or folder from the selected project.
 *
 * <p>This service will remove the folder (recursively) or the file but not the empty tree.
 *
 * <p>This service requires the following parameters:<ul>
 * <li>location</li>
 * </ul>
 *
 */
@Requires(database=true, group=true, parameters="location")
public final class DeleteProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // need a project
    Group group = req.getGroup();
    // No group means no project template to match, so the request is refused at once.
    if (group == null) return new ForbiddenCheck();

    // template must match the project
    String owner = GroupRule.getTemplate(group);
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // Only a non-default kit whose name equals the group's template passes; a null kit is refused.
    if (kit != null && !kit.isDefault() && kit.name().equals(owner))
      return new ConfigureProjectCheck(group);

    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    // we need all these parameters
    Group group = req.getGroup();
    XMLWriter xml = res.getXMLWriter();
    String owner = GroupRule.getTemplate(group);
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      File f = new File(resources.getWebApp(), location);
      // The zone is derived from the location within this kit and bounds what may be deleted.
      TemplateZone zone = TemplateFiles.getZone(template, location);

      // file only allowed in designated folders
      boolean isAllowed = zone != null && Files.isDescendantOf(resources.get(zone), f);

      boolean deleted = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // Refused requests get a "forbidden" element but no error status.
      if (!template.isDefault() && isAllowed) {
        if (f.exists()) {
          if (f.isDirectory()) {
            xml.attribute("type", "folder");
            // deleteQuietly removes a folder together with all of its contents and returns false
            // instead of throwing, so failure shows only through deleted.
            deleted = FileUtils.deleteQuietly(f);
          } else {
            xml.attribute("type", "file");
            // A media type is reported only for files, and only when one is known.
            String type = Medias.getMediaType(f);
            if (type != null) xml.attribute("mediatype", type);
            deleted = FileUtils.deleteQuietly(f);
          }
          if (deleted) {
            xml.attribute("status", "deleted");
            // Each successful deletion is recorded as a configuration change naming the location
            // and the kit.
            SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Template file {} was deleted in {}", new Object[]{location, template.name()});
          } else {
            req.getLogger(this).warn("Unable to delete {}", location);
            // On failure the element still carries name, path and type; the server error status is
            // set alongside it.
            res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file");
          }
        } else {
          xml.attribute("status", "not-found");
          // A missing target gives a not-found status both in the element and in the response.
          res.setStatus(GeneratorStatus.NOT_FOUND);
        }
      } else {
        xml.attribute("status", "forbidden");
      }
      xml.closeElement();
      // clear cache?
      if (location.endsWith("/config/project.properties")) {
        GroupProperties.clearCache(req.getDatabase(), owner);
      }
    } else {
      // A group whose template rule gives no name gets only this empty marker element.
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
