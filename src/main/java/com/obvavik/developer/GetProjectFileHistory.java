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
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Returns the list of backups for a file in a Template Pack.
 *
 * <p>It requires a project and returns the list of backup files.
 * If there is no Template Owner a message is returned warning the user.
 *
 */
@Requires(database = true, group = true, parameters = "location")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetProjectFileHistory implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // Without a group there is no template to match the location against, so access is refused.
    if (group == null) return new ForbiddenCheck();
    // Check the template exists
    String template = GroupRule.getTemplate(group);
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null) return new ForbiddenCheck();
    // Only the default template, the group's own template or the global template may be viewed;
    // any other pack is refused even for a valid group.
    if (kit.isDefault() || kit.name().equals(template) || kit.name().equals(globalTemplate))
      return new ConfigureProjectCheck(group);
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();

    // Get the context path
    File webapp = new File(Settings.getContextPath());
    // Get the writer
    UniversalPrinter out = res.getUniversalWriter();
    // Make sure we have a template
    String owner = GroupRule.getTemplate(group);
    // A group with no template gets an empty "no-style-owner" object instead of a history, so
    // callers can tell the two cases apart.
    if (owner != null) {
      // Get the specified file
      String location = req.getParameter(StandardParameters.location);
      Template kit = TemplateFactory.forLocation(location);
      TemplateHistory history = new TemplateHistory(kit, webapp);
      List<File> files = history.getHistory(location);
      out.startObject("history");
      {
        out.startCollection("history", OutputPrinter.CollectionOption.JSON_ONLY);
        for (File f : files) {
          out.writeFile(f, 0, false);
        }
        out.endCollection();
      }
      out.endObject();
    } else {
      out.startObject("no-style-owner");
      out.endObject();
    }
    // Both branches write a single object, so one flush after the branch covers either response.
    out.flush();
  }

}
