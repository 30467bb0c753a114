/*
 * Handles a request to unarchive a group or project. It checks the name and the parent projects,
 * then starts a RenameGroupThread and replies at once. Only names starting with "archive-" (and
 * not just "archive") are accepted. Each ancestor project of the unarchived name must exist and be
 * a project. The allgroups and index parameters default to false and true. The reply holds the
 * thread's printed state with status ACCEPTED, while the unarchive continues in the background.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * This service allows to unarchive a group or project
 */
@Requires(group = true, database = true, member = true)
@Output(types = {OutputType.XML,OutputType.JSON})
@PublicAPI
public final class UnarchiveGroup implements Generator, SingleCheck {

  /**
   * Only returns an archive group permission check
   */
  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only callers passing an archive group check on the requested group may unarchive it.
    return new ArchiveGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    if (group.getName().equals("archive") || !group.getName().startsWith("archive-")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "This group con not be unarchived");
      return;
    }

    // E.g. "archive-proj-docs" becomes "proj-docs".
    String newname = group.getName().replaceFirst("^archive-", "");

    // check parents exist
    boolean hasParent = newname.indexOf('-') != -1;
    if (hasParent) {
      Group project;
      // Walks up the dashed name: for "a-b-c" it checks "a-b", then "a", stopping after a name
      // with no dash.
      String name = newname.substring(0, newname.lastIndexOf('-'));
      while (true) {
        try {
          project = DatabaseQuery.getGroupByName(db, name);
        } catch (QueryFailedException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR,
                       "Failed to load parent project from DB: "+ex.getMessage());
          return;
        }
        if (project == null) {
          res.setError(GeneratorStatus.BAD_REQUEST,
                       GroupErrorID.PROJECT_MISSING,
                       "Parent project "+name+" is missing");
          return;
        }
        if (!GroupRule.isProject(project)) {
          res.setError(GeneratorStatus.BAD_REQUEST,
                       GroupErrorID.PROJECT_MISSING,
                       "Parent project "+name+" is a group");
          return;
        }
        if (name.indexOf('-') == -1) break;
        name = name.substring(0, name.lastIndexOf('-'));
      }
    }

    // Only the exact string "true" counts. allgroups is off and re-indexing on when the parameters
    // are absent.
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups, "false"));
    boolean reindex = "true".equals(req.getParameter(StandardParameters.index, "true"));

    RenameGroupThread thread = RenameGroupThread.unarchive(req.getMember().getUsername(), req.getGroup(), reindex, allgroups);
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out =  res.getUniversalWriter();

    out.startObject("group-unarchive");
    thread.print(out);
    out.endObject();

    out.flush();
    // ACCEPTED because the rename thread is still running when the reply is sent.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }


}
