/*
 * Finds the build.xml scripts of the group's template and writes an XML report with a validation
 * result for each one. The webapp folder is taken from the context path on the first request and
 * kept in a volatile field for later ones. findScripts walks the template zone recursively.
 * process then runs one AntScriptValidator over the scripts in order, reading wasValid and
 * getErrors right after each validateScript call.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.validation.AntScriptValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class ValidatePublishScripts implements Generator, SingleCheck {

  /**
   * Null until the first process call fills it from Settings.getContextPath.
   */
  private volatile File webapp = null;

  public ValidatePublishScripts() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new DevelopCheck();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    XMLWriter xml = res.getXMLWriter();

    String template = GroupRule.getTemplate(group);
    String projectRoot = "/WEB-INF/config/template/"+template;
    Template kit = new Template(template);
    File root = new File(this.webapp, TemplateFiles.Zone.TEMPLATE.folder(kit));
    List<File> scripts = findScripts(root);
    AntScriptValidator validator = new AntScriptValidator();

    xml.openElement("validation");
    xml.attribute("project", template);
    xml.attribute("base", "/WEB-INF/config/template/"+template);
    for (File config : scripts) {
      // Separators are turned into slashes so the search for projectRoot works on any platform.
      // For /srv/app/WEB-INF/config/template/acme/publish/build.xml with template acme, the
      // location becomes /publish/build.xml. If projectRoot is missing, or found only at index 0,
      // the full path is kept.
      String fullpath = config.getAbsolutePath().replace(File.separatorChar, '/');
      int index = fullpath.indexOf(projectRoot);
      xml.openElement("file");
      xml.attribute("name", config.getName());
      xml.attribute("location", index > 0? fullpath.substring(index + projectRoot.length()) : fullpath);
      // Add errors (this calls the validator)
      validator.validateScript(config);
      xml.attribute("status", validator.wasValid()? "valid" : "invalid");
      for (String error : validator.getErrors()) {
        xml.element("message", error);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Return a list of files within the specified folder that are build files.
   *
   * @param root The path to the folder.
   *
   * @return the list of build files.
   */
  private List<File> findScripts(File root) {
    // Accepts every subfolder so the walk can descend. Among files, it accepts only those named
    // build.xml in any letter case whose parent folder name is in
    // AntScriptValidator.PARENT_FOLDERS.
    File[] all = root.listFiles(file ->
        file.isDirectory()
        || "build.xml".equalsIgnoreCase(file.getName()) && AntScriptValidator.PARENT_FOLDERS.contains(file.getParentFile().getName())
    );
    List<File> scripts = new ArrayList<>();
    // listFiles returns null for a missing or unreadable folder, which gives an empty list.
    if (all != null) {
      for (File f : all) {
        if (f.isDirectory()) {
          scripts.addAll(findScripts(f));
        } else {
          scripts.add(f);
        }
      }
    }
    return scripts;
  }
}
