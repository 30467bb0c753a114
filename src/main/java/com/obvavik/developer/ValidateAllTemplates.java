/*
 * Reports validation results for the project templates under WEB-INF/config/template of the
 * context path, behind DevelopCheck. process walks the template folders in name order. It skips
 * folders whose names start with "archive-" or contain a dot, entries that are not directories,
 * folders with no non-hidden entries, and folders that do not name a project group; each remaining
 * one gets a validation object and is handed to validateAll. validateFolder recurses through the
 * template zone, checking PSML config files and build.xml scripts, and outputValidatedFile writes
 * one file entry with its errors. The two validator instances are reused for every file of a
 * template, so each result is read right after its own validation call.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;
import com.obvavik.validation.AntScriptValidator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the configuration files and build scripts of all project templates.
 *
 */
@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ValidateAllTemplates implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("validations");
    {
      out.startCollection("validations", OutputPrinter.CollectionOption.JSON_ONLY);
      {
        File webapp = new File(Settings.getContextPath());
        File templatesContainer = new File(webapp, "WEB-INF/config/template");
        // listFiles returns null when the folder is missing or cannot be listed, and the
        // collection then stays empty. Sorting makes the output alphabetical by folder name.
        File[] folders = templatesContainer.listFiles();
        if (folders != null) {
          Arrays.sort(folders);
          // Names starting with "." are ignored when checking whether a folder is empty, so a
          // folder holding only hidden entries is skipped.
          FilenameFilter filter = (dir, name) -> !name.startsWith(".");
          for (File folder : folders) {
            String template = folder.getName();
            // ignore archive folders
            if (template.startsWith("archive-")) {
              continue;
            }
            // ignore files
            if (template.contains(".")) {
              continue;
            }
            if (folder.isDirectory()) {
              String[] children = folder.list(filter);
              if (children == null || children.length == 0) {
                continue;
              }
              // The folder name has to match a group that GroupRule treats as a project; other
              // folders produce no entry.
              Group project = DatabaseQuery.getGroupByName(db, template);
              if (project != null && GroupRule.isProject(project)) {
                Template kit = new Template(template);
                TemplateFiles kr = new TemplateFiles(kit, webapp);

                out.startObject("validation");
                out.field("project", template);
                out.field("base", "/WEB-INF/config/template/"+template);

                validateAll(kr, new PSMLConfigValidator(), new AntScriptValidator(), out);
                out.endObject();
              }
            }
          }
        }
      }
      out.endCollection();
    }
    out.endObject();
    out.flush();
  }

  private void validateAll(TemplateFiles kr, PSMLConfigValidator validator, AntScriptValidator ant_val, UniversalPrinter out) throws IOException {
    out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
    {
      // The zone is passed both as base and as start folder, so every reported location is
      // relative to the zone root.
      validateFolder(kr.get(TemplateFiles.Zone.TEMPLATE), kr.get(TemplateFiles.Zone.TEMPLATE), kr, validator, ant_val, out);
    }
    out.endCollection();
  }

  private void validateFolder(File base, File folder, TemplateFiles kr, PSMLConfigValidator validator, AntScriptValidator ant_val, UniversalPrinter out) throws IOException {
    // A template without this zone gets an empty files collection.
    if (!folder.exists()) return;
    File[] files = folder.listFiles();
    if (files != null) {

      for (File file : files) {

        if (file.isDirectory()) {
          validateFolder(base, file, kr, validator, ant_val, out);

        } else {
          // When validateConfigFile returns true, its result is reported. Only otherwise is the
          // Ant check tried, for a build.xml in any letter case whose parent folder name is in
          // PARENT_FOLDERS. Any other file produces no entry.
          if (validator.validateConfigFile(file)) {
            outputValidatedFile(base, file, validator.wasValid() ? "valid" : "invalid",  validator.getErrors(), out);

          } else if ("build.xml".equalsIgnoreCase(file.getName()) &&
              AntScriptValidator.PARENT_FOLDERS.contains(file.getParentFile().getName())) {
            ant_val.validateScript(file);
            outputValidatedFile(base, file, ant_val.wasValid() ? "valid" : "invalid", ant_val.getErrors(), out);
          }
        }
      }
    }
  }


  private static void outputValidatedFile(File base, File file, String status, List<String> errors, UniversalPrinter out) throws IOException {
    out.startObject("file");
    {
      out.field("name", file.getName());
      // The path is relative to the zone root with a leading "/", so a file one folder down is
      // shown as "/folder/name".
      out.field("location", '/'+Files.path(base, file));
      out.field("status", status);
      out.startCollection("errors", OutputPrinter.CollectionOption.JSON_ONLY);
      {
        for (String error : errors) {
          out.startObject("error");
          {
            out.field("message", error);
          }
          out.endObject();
        }
      }
      out.endCollection();
    }
    out.endObject();
  }

}
