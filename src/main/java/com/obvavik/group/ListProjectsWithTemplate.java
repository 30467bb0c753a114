/*
 * Lists, for system administrators, the project groups whose names match non-empty folders under
 * WEB-INF/config/template in the web application, as JSON or XML. Folders are scanned in sorted
 * order and split on the "archive-" prefix by the archived parameter. Each folder is kept only
 * when it holds a non-hidden entry and names a database group that GroupRule treats as a project.
 * The surviving groups are then written as one collection.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generator that lists all folders of websites with templates in the system folder
 * <ul>
 *  <li> <strong>archived</strong>: if true, only list archived folder kit </li>
 * </ul>
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListProjectsWithTemplate implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Defaults to false when the parameter is absent, so archived folders are left out unless
    // asked for.
    boolean archived = req.getParameter(StandardParameters.archived, false);

    List<Group> projects = new ArrayList<>();
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/config/template");
    // listFiles returns null when the folder is missing or cannot be read, and the result is then
    // an empty collection rather than an error.
    File[] files = template.listFiles();
    if (files != null) {
      // Sorting Files orders them by pathname, and since they share one parent this is the order
      // of the output.
      Arrays.sort(files);
      FilenameFilter filter = (dir, fileName) -> !fileName.startsWith(".");
      for (File file : files) {
        String name = file.getName();
        // Picks one side of the prefix: with archived=false, "archive-site" is skipped and "site"
        // is kept; with archived=true, the reverse.
        if (name.startsWith("archive-") == archived) {
          if (file.isDirectory()) {
            String[] children = file.list(filter);
            // A folder with no entries, with only entries starting with a dot, or that cannot be
            // listed counts as having no template.
            if (children == null || children.length == 0)
              continue;
            // only output projects which have an entry in the database, ignore others...
            Group project = DatabaseQuery.getGroupByName(db, name);
            if (project != null && GroupRule.isProject(project))
              projects.add(project);
          }
        }
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("projects");
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group p : projects) {
      out.writeGroup(p, true, false, false);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
