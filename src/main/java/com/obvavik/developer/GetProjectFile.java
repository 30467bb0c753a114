/*
 * Returns the description of one project resource as XML or JSON. Permission needs a group and a
 * location in the default kit, the group's own kit or the global template kit, and then the
 * project-configuration check for that group. process resolves the location against the webapp
 * root and writes it with an "editable" field. That field is false for paths under the default
 * kit's template and web folders and true for any other path.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

/**
 * Retrieve specific project resource.
 *
 */
@Requires(database=true, group=true, parameters="location")
@Output(types= {OutputType.XML, OutputType.JSON})
public final class GetProjectFile implements Generator, SingleCheck {

  public GetProjectFile() {}

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // need a project
    Group group = req.getGroup();
    // No group means no project template to compare with.
    if (group == null) return new ForbiddenCheck();
    // template must match the project
    String template = GroupRule.getTemplate(group);
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // template must match the project
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null) return new ForbiddenCheck();
    // The default and global kits are readable by any project that passes the configuration check,
    // not only by their owners.
    if (kit.isDefault() || kit.name().equals(template) || kit.name().equals(globalTemplate))
      return new ConfigureProjectCheck(group);
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Unlike the default-file services, the webapp root is recomputed on every request.
    File webapp = new File(Settings.getContextPath());

    // universal writer
    UniversalPrinter out = res.getUniversalWriter();
    String owner = GroupRule.getTemplate(group);
    // A group whose template rule gives no name gets only an empty marker object.
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      File file = Locations.toFile(webapp, location);
      out.writeFile(file, 1, file.isFile(), EDITABLE);
    } else {
      out.startObject("no-style-owner");
      out.endObject();
    }
    out.flush();
  }

  private static final UniversalPrinter.FileFields EDITABLE = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {
      // A location starting with either default-kit zone folder is read-only; a file in the
      // project's or the global kit is reported as editable.
      boolean isDefault = location.startsWith(TemplateFiles.Zone.TEMPLATE.folder(Template.DEFAULT))
                       || location.startsWith(TemplateFiles.Zone.WEB.folder(Template.DEFAULT));
      out.field("editable", !isDefault);
    }
  };

}
