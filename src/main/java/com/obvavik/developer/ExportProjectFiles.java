/*
 * Packs the current project's template kit into a zip file and reports the file name as a JSON or
 * XML "export" object. Permission and processing both build the kit straight from the group's
 * template name, and permission refuses the default kit. The zip is written to the kit's export
 * folder, which is the kit's template folder plus "/.export" under the webapp root, created first
 * if absent.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplatePacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Creates a distribution zip file for the current user's project.
 *
 */
@Requires(database=true, group=true)
@Output(types= {OutputType.JSON, OutputType.XML})
public final class ExportProjectFiles implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // need a project
    Group group = req.getGroup();

    // No group means no template to export.
    if (group == null) return new ForbiddenCheck();

    // get template
    String template = GroupRule.getTemplate(group);
    // The kit is built from the name rather than looked up by location, so only its default flag
    // decides permission.
    Template kit = new Template(template);

    // can't edit default
    if (kit.isDefault()) return new ForbiddenCheck();

    // otherwise can edit
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // we need all these parameters
    Group group = req.getGroup();
    String template = GroupRule.getTemplate(group);
    Template kit = new Template(template);
    File webapp = new File(Settings.getContextPath());

    File export = new File(webapp, DeveloperZone.EXPORT.folder(kit));
    // forceMkdir also creates missing parents and throws an IOException when the folder cannot be
    // made, which stops the export before packing.
    if (!export.exists()) FileUtils.forceMkdir(export);

    // file name built from the template name and today's date
    File pack = new File(export, "ps-"+kit.name()+"-"+ISO8601.today()+".zip");
    // The zip is named "ps-", the kit name, "-", today's ISO 8601 date and ".zip"; for kit
    // "myproj" that is "ps-myproj-" then the date then ".zip". The packer also receives the
    // authenticated member's username.
    TemplatePacker packer = new TemplatePacker(webapp);
    Member self = req.getAuthenticatedMember();
    packer.pack(kit, pack, self.getUsername());

    // The status is set before any of the body is written.
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("export");
    out.field("project", template);
    // datetime is the time of the response; file holds only the zip's name, not its folder.
    out.field("datetime", ISO8601.now());
    out.field("file", pack.getName());
    out.endObject();
    out.flush();
  }
}
