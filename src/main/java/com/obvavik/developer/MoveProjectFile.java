/*
 * Moves a file or folder within the group's own template, or between its template and web
 * directories, and reports the result as a single "file" XML element. getPermissionCheck requires
 * both source and target to resolve to the owner's template. process then checks that the resolved
 * source and target sit under the template or web directory and applies the overwrite rules. It
 * renames the file and backs up moved files through TemplateHistory. The webapp field is set
 * lazily on first use and reused by later requests.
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
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Moves a file from one location to another.
 *
 * <p>The file must be under the web root or in the template.
 *
 */
@Requires(database = true, group = true, parameters = {"location","to"})
public final class MoveProjectFile implements Generator, SingleCheck {

  /**
   * Path to webapp
   */
  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    // Check the template exists
    String owner = GroupRule.getTemplate(group);
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // The source must be in a non-default template named like the group's template owner; a null
    // owner never matches because equals is called on the template name.
    if (kit == null || kit.isDefault() || !kit.name().equals(owner)) return new ForbiddenCheck();
    // Check the new template exists
    Template toTemplate = TemplateFactory.forLocation(req.getParameter(StandardParameters.to)+"/");
    // The target, with a slash appended, must resolve to that same template; unlike the source, it
    // is not tested for being the default template.
    if (toTemplate == null || !toTemplate.name().equals(owner)) return new ForbiddenCheck();
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // The context path is read once and cached; concurrent first calls may both compute it, and
    // they store the same value.
    if (this.webapp == null) this.webapp = new File(Settings.getContextPath());
    XMLWriter xml = res.getXMLWriter();
    // Make sure we have a template
    String owner = GroupRule.getTemplate(group);
    if (owner != null) {
      // Get the specified file
      String location = req.getParameter(StandardParameters.location);
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      // make sure we have the right file:
      File from = new File(webapp, location);
      File to = new File(webapp, req.getParameter(StandardParameters.to));
      // Only allow in the template and web directories
      boolean isTemplate = Files.isDescendantOf(resources.getTemplateDirectory(), from);
      boolean isWebFile = Files.isDescendantOf(resources.getWebDirectory(), from);
      xml.openElement("file");
      // A default template or an outside source is reported as forbidden inside the element, and
      // the response status is left unchanged.
      if (template.isDefault() || (!isTemplate && !isWebFile)) {
        xml.attribute("status", "forbidden");
      } else if (!from.exists()) {
        xml.attribute("status", "not-found");
        res.setStatus(GeneratorStatus.NOT_FOUND);
      } else {
        if (from.isDirectory()) {
          xml.attribute("type", "folder");
          // Check the file does not exist
          if (to.exists()) {
            // Moving a folder onto an existing file is always refused; moving it onto an existing
            // folder is allowed only with overwrite=yes.
            if (to.isFile()) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Cannot move a directory to a file");
            } else if (to.isDirectory() && !"yes".equals(req.getParameter(StandardParameters.overwrite))) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Target directory already exists.");
            }
          }
        } else {
          xml.attribute("type", "file");
          // Check the file does not exist
          if (to.exists()) {
            // A file moved onto an existing folder goes inside it under its own name, so moving
            // style.css to /css yields /css/style.css. The conflict checks then apply to that
            // path.
            if (to.isDirectory()) {
              to = new File(to, from.getName());
              if (to.exists() && to.isDirectory()) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Target file is a directory.");
              } else if (to.exists() && !"yes".equals(req.getParameter(StandardParameters.overwrite))) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
              }
            } else if (!"yes".equals(req.getParameter(StandardParameters.overwrite))) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
            }
          }
        }
        // Only allow the target in the template and web directories
        boolean isTemplateTarget = Files.isDescendantOf(resources.getTemplateDirectory(), to);
        boolean isWebTarget = Files.isDescendantOf(resources.getWebDirectory(), to);
        // Did we pass the checks?
        if (!isTemplateTarget && !isWebTarget) {
          // The target is checked after any folder rewrite, so the rewritten path still has to
          // stay within the template or web directory.
          xml.attribute("status", "forbidden");
        } else if (res.getStatus() != GeneratorStatus.BAD_REQUEST) {
          // Earlier conflicts are signalled only through setError with BAD_REQUEST, so reading the
          // status back is what prevents the rename. Missing parent folders of the target are
          // created first.
          File dir = to.getParentFile();
          if (!dir.exists())
            FileUtils.forceMkdir(dir);
          // renameTo reports failure by returning false rather than throwing, and that failure is
          // mapped to a move-failed status and a server error.
          boolean ok = from.renameTo(to);
          if (ok) {
            xml.attribute("name", to.getName());
            xml.attribute("path", '/' + Files.path(this.webapp, to));
            xml.attribute("status", "moved");
            xml.attribute("from", '/' + Files.path(this.webapp, from));
            xml.attribute("modified", ISO8601.DATETIME.format(to.lastModified()));
            if (to.isFile()) {
              String type = Medias.getMediaType(to);
              if (type != null) xml.attribute("mediatype", type);
              xml.attribute("text", Boolean.toString(Medias.isText(type)));
              xml.attribute("length", Long.toString(to.length()));
              // Only moved files, not folders, get a history backup, addressed by their new path
              // relative to the web root.
              TemplateHistory history = new TemplateHistory(resources);
              history.backup('/' + Files.path(this.webapp, to));
            }
          } else {
            xml.attribute("status", "move-failed");
            res.setStatus(GeneratorStatus.SERVER_ERROR);
          }
        }
      }
      xml.closeElement();
    } else {
      // Groups without a template owner get an empty no-style-owner element, and no file is
      // touched.
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
