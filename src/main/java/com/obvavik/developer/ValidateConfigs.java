/*
 * Produces an XML report that checks configuration files under the group's template folder with a
 * PSMLConfigValidator. The permission check runs first and refuses requests with no group or with
 * a default template. process then walks the template zone of the group's template recursively. It
 * writes one file element with a status and messages for each file the validator accepts, or a
 * single no-style-owner element when the group has no template.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, group=true)
public final class ValidateConfigs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String template =  GroupRule.getTemplate(group);
    // A template that Template.isDefault reports as default is refused, so only a project's own
    // template can be validated here.
    if (Template.isDefault(template)) return new ForbiddenCheck();
    return new ConfigureProjectCheck(group);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();

    XMLWriter xml = res.getXMLWriter();

    String template = GroupRule.getTemplate(group);
    // A null template yields the no-style-owner element instead of an empty validation element.
    if (template != null) {
      TemplateFiles resources = new TemplateFiles(template);
      xml.openElement("validation");
      validateAll(resources, xml);
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  private void validateFolder(File folder, TemplateFiles resources, PSMLConfigValidator validator, XMLWriter xml) throws IOException {
    // A template without this folder contributes no file elements rather than failing.
    if (!folder.exists()) return;
    File[] files = folder.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          validateFolder(file, resources, validator, xml);
        } else if (validator.validateConfigFile(file)) {
          outputValidatedFile(file, resources.getWebApp(), validator, xml);
        }
      }
    }
  }

  private void validateAll(TemplateFiles resources, XMLWriter xml) throws IOException {
    // One validator serves the whole recursive walk, with each file's results read right after
    // that file is validated.
    PSMLConfigValidator validator = new PSMLConfigValidator();
    validateFolder(resources.get(TemplateFiles.Zone.TEMPLATE), resources, validator, xml);
  }

  private static void outputValidatedFile(File file, File root, PSMLConfigValidator validator, XMLWriter xml) throws IOException {
    // Name and path
    xml.openElement("file");
    xml.attribute("name", file.getName());
    xml.attribute("path", "/"+Files.path(root, file));

    // Status and errors
    xml.attribute("status",(validator.wasValid() ? "valid" : "invalid"));
    for (String error : validator.getErrors()) {
      xml.element("message", error);
    }
    xml.closeElement();
  }
}
