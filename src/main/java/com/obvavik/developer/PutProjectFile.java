/*
 * Creates or overwrites a file or folder inside the template used by a group, and reports the
 * result as a "file" XML element. getPermissionCheck confines the location to a zone of the
 * group's own non-default template. It then asks only for project configuration rights for a fixed
 * set of config file names and for developer rights otherwise. process writes the text, after Ant
 * or PSML config validation, or writes raw bytes. It backs the file up in the template history and
 * clears caches when index fields or project properties change.
 */
package com.obvavik.developer;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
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
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.validation.AntScriptValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;

@Requires(database=true, group=true, parameters="location")
public final class PutProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // With no group there is no owning template, so access is forbidden.
    if (group == null) return new ForbiddenCheck();
    String owner = GroupRule.getTemplate(group);
    String location = req.getParameter(StandardParameters.location);
    Template template = TemplateFactory.forLocation(location);
    // Example: a group whose template is "x" may only write to locations that TemplateFactory maps
    // to template "x"; the default template and other templates' locations are forbidden.
    if (template != null && !template.isDefault() && template.name().equals(owner)) {
      TemplateFiles templateFiles = new TemplateFiles(template);
      File f = new File(templateFiles.getWebApp(), location);
      TemplateZone zone = TemplateFiles.getZone(template, location);
      try {
        // The zone is null when the location lies in no zone; otherwise the file must sit under
        // that zone's folder. An IOException is logged and also forbids access.
        if (zone == null || !Files.isDescendantOf(templateFiles.get(zone), f)) {
          return new ForbiddenCheck();
        }
      } catch (IOException ex) {
        LoggerFactory.getLogger(PutProjectFile.class).error("Failed to compute permissions", ex);
        return new ForbiddenCheck();
      }
      // Names listed in managerCanEdit need only project configuration rights on the group; every
      // other file needs developer rights.
      if (managerCanEdit(location)) {
        return new ConfigureProjectCheck(group);
      } else {
        return new DevelopCheck();
      }
    }
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Group group = req.getGroup();
    Database db = req.getDatabase();
    XMLWriter xml = res.getXMLWriter();
    String owner = GroupRule.getTemplate(group);
    // With no template owner, only a "no-style-owner" element is written and nothing is stored.
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles templateFiles = new TemplateFiles(template);
      File f = new File(templateFiles.getWebApp(), location);
      String type = req.getParameter(StandardParameters.type);
      // The type parameter takes precedence; without it, a location with no extension counts as a
      // folder. Example: "/a/b" is a folder and "/a/b.xml" is a file.
      boolean isFolder = type != null ? "folder".equals(type)
                       : FilenameUtils.getExtension(location).length() == 0;
      // Strips the template directory prefix from the absolute path of f, and is true only when
      // the rest is exactly the index folder's fields.xml, using the platform separator.
      boolean isIndexFields = f.getAbsolutePath().substring(templateFiles.getTemplateDirectory().getAbsolutePath().length()).equals(File.separatorChar + "index" + File.separatorChar + "fields.xml");
      TemplateZone zone = TemplateFiles.getZone(template, location);
      // Overwrite
      boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite));
      // The content
      String content = req.getParameter(StandardParameters.content);
      // Does file exist?
      boolean exists = f.exists();
      boolean created = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // An existing path without overwrite gives 400; an existing folder gives 400 even with
      // overwrite.
      if (exists && !overwrite) {
        res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");
      } else if (exists && isFolder) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Folder already exist");
      } else if (isFolder) {
        xml.attribute("type", "folder");
        // Create the folder
        created = f.mkdirs();
        if (created) {
          xml.attribute("status", "created");
        }
      } else {
        xml.attribute("type", "file");
        String media = Medias.getMediaType(f);
        // Stays empty when the content parameter is supplied, so text always wins over body data.
        byte[] data = new byte[0];
        // With no content parameter, text media read the request body as a string and other media
        // read it as bytes.
        if (content == null) {
          if (Medias.isText(media)) {
            content = req.getContent();
          } else {
            data = req.getData();
          }
        }
        if (media != null) {
          xml.attribute("mediatype", media);
        }
        List<String> errors = null;
        // Only text is validated; binary data is never checked.
        if (content != null) {
          errors = validateContent(location, content);
        }
        // Every error is joined with a newline into a single 400 message, and nothing is written
        // to disk.
        if (errors != null && !errors.isEmpty()) {
          StringBuilder allErrors = new StringBuilder();
          for (String error : errors) {
            allErrors.append(error).append('\n');
          }
          res.setError(GeneratorStatus.BAD_REQUEST, allErrors.toString());
          return;
        }
        if (!exists) {
          File dir = f.getParentFile();
          if (!dir.exists()) {
            // Creates any missing parent folders as well.
            FileUtils.forceMkdir(dir);
          }
          created = f.createNewFile();
          if (created) {
            xml.attribute("status", "created");
            res.setStatus(GeneratorStatus.CREATED);
          } else {
            res.setError(GeneratorStatus.SERVER_ERROR, "Unable to create resource");
          }
        } else {
          xml.attribute("status", content != null ? "modified" : "not-modified");
        }
        if (content != null) {
          // Text is always stored as UTF-8 and is echoed back as the element's text.
          FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
          xml.writeText(content);
          if (isIndexFields) {
            // Changing the template's index fields drops its cached analyzer and then refreshes
            // the template indexes in that order.
            IndexAnalyzers.clearCachedAnalyzer(owner);
            IndexMaster.getInstance().updateTemplateIndexes(owner, db);
          }
        } else {
          FileUtils.writeByteArrayToFile(f, data);
        }
        TemplateHistory history = new TemplateHistory(templateFiles);
        // A backup is taken after every file write, keyed by the path relative to the zone root
        // with a leading slash.
        history.backup(zone, "/" + Files.path(templateFiles.get(zone), f));

      }
      xml.closeElement();
      // Clear the cached group properties (in case needed)
      if (location.endsWith("/config/project.properties")) GroupProperties.clearCache(db, owner);
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  /**
   * Returns the list of validation errors, where an empty list means valid. A name ending in
   * /build.xml, in any case, goes to the Ant validator, and every other location goes to the PSML
   * config validator. A URIException becomes a single error message.
   */
  private List<String> validateContent(String location, String content) {
    if (location.toLowerCase().endsWith("/build.xml")) {
      AntScriptValidator validator = new AntScriptValidator();
      validator.validateScript(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
      return validator.getErrors();
    } else {
      PSMLConfigValidator validator = new PSMLConfigValidator();
      try {
        validator.validateConfigFile(location, content);
        return validator.getErrors();
      } catch (URIException ex) {
        return Collections.singletonList(ex.getMessage());
      }
    }
  }

  /**
   * Decides from the lowercased file name and folder. A fixed list of config names matches in any
   * folder, as do any .sch file and any .xml file directly under a folder ending in /member.
   * Example: "/x/member/prefs.xml" is true.
   */
  private boolean managerCanEdit(String location) {
    int i = location.lastIndexOf('/');
    // A location without a slash has no file name to match, so it returns false.
    if (i == -1) return false;
    String filename = location.substring(i + 1).toLowerCase();
    String folder = location.substring(0, i).toLowerCase();
    return "document-template.psml".equals(filename)
        || "document-config.xml".equals(filename)
        || "publish-config.xml".equals(filename)
        || "xref-config.xml".equals(filename)
        || "publication-config.xml".equals(filename)
        || "editor-config.xml".equals(filename)
        || "document.css".equals(filename)
        || "media-template.psml".equals(filename)
        || "pdf-export-config.xml".equals(filename)
        || "word-export-config.xml".equals(filename)
        || "word-import-config.xml".equals(filename)
        || "psml-split-config.xml".equals(filename)
        || "project.properties".equals(filename)
        || filename.endsWith(".sch")
        || (folder.endsWith("/member") && filename.endsWith(".xml"));
  }
}
