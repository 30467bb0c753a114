/*
 * Validates the template pack named by the "pack" parameter and unpacks it into its template. With
 * "check-only" it instead lists the files it would unpack. getPermissionCheck admits developers
 * only when the pack location resolves to the group's own non-default template. process then
 * resolves the location again, checks the pack file, and writes an "import" object with the
 * result.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplatePacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Unpacks a template pack into a template.
 *
 * <p>With the "check-only" parameter, the pack is only checked and the files it would unpack are listed.
 */
@Requires(database = true, group = true)
@Output(types= {OutputType.XML, OutputType.JSON})
public final class ImportProjectFiles implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    // Check template exists
    String owner = GroupRule.getTemplate(group);
    // The pack location decides which template receives the files; a null result means the
    // location is under no template.
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.pack));
    if (template != null && !template.isDefault() && template.name().equals(owner))
      return new DevelopCheck();
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    File webapp = new File(Settings.getContextPath());
    // Get the zip file
    String location = req.getParameter(StandardParameters.pack);
    Template template = TemplateFactory.forLocation(location);
    // process resolves the location again on its own, so a location that matches no template ends
    // here with a 400 before any file is read.
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid location.");
      return;
    }
    // The pack path is taken relative to the web application root, not to the template folder.
    File pack = new File(webapp, location);
    boolean isValid = TemplatePacker.isTemplatePack(pack);
    if (!isValid) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid template pack.");
      return;
    }
    // Unzip the zipfile into the template
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("import");
    {
      out.field("project", template.name());
      out.field("datetime", ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME));
      out.field("file", pack.getName());
      // Unpack
      try {
        TemplatePacker packer = new TemplatePacker(webapp);
        // Unpack just to check, does not unpack anything
        if (req.getParameter("check-only", false)) {
          // In check-only mode the packer only reports the pack's origin and the files it would
          // write; nothing is unpacked.
          TemplatePacker.PackCheck check = packer.checkUnpack(template, pack);
          out.field("check", true);
          out.field("from-obvavik", check.isObvavik());
          out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
          for (File f : check.getFiles()) {
            out.writeFile(f, 0, false);
          }
          out.endCollection();
        } else {
          // Attempt to unpack the template pack
          packer.unpack(template, pack);
        }
      } catch (ZipException ex) {
        // A corrupt archive becomes a 400 error; other I/O exceptions propagate to the caller once
        // the finally block has run.
        res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid template pack.");
      } finally {
        // The finally block writes the security log entry and closes the "import" object in every
        // case: success, zip error or any other exception. This keeps the object opened above
        // always closed.
        SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Imported template files into {}", template.name());
        out.endObject();
      }
    }
    out.flush();
  }

}
