package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator to rename an existing group
 */
@Requires(group=true, member=true, parameters="name")
@PublicAPI
public final class RenameGroup implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(RenameGroup.class);

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Renaming is allowed to system administrators only.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String newname = req.getParameter(StandardParameters.name);
    // Defaults to true except if index is explicitly set to false
    boolean reindex = req.getParameter(StandardParameters.index, true);

    // validate group name before performing the rename
    if (!isNewNameValid(newname, req.getGroup(), req.getDatabase(), res)) return; // error message already written to the response

    // The rename runs as a background process, so the reply is 202 Accepted with the thread's
    // state, not the finished result.
    RenameGroupThread thread = RenameGroupThread.rename(req.getMember().getUsername(), req.getGroup(), newname, reindex);
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-renaming");
    thread.print(out);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * @param newname The new name of the group/project.
   * @param current The group being renamed.
   * @param db      The database connection.
   * @param res     The response to the client.
   *
   * @return <code>true</code> if the specified new name is valid
   */
  private boolean isNewNameValid(String newname, Group current, Database db, GeneratorResponse res) {
    if (!GroupRule.isValidGroupName(newname)) {
      //Check that group name is valid
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME);
      return false;
    }

    // Names longer than 60 characters are refused even if GroupRule accepts them.
    if (newname.length() > 60) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME, "The group name must not be more than 60 characters.");
      return false;
    }

    Group newGroup;
    try {
      newGroup = DatabaseQuery.getGroupByName(db, newname);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group from DB: {}", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB: " + ex.getMessage());
      return false;
    }
    // group name cannot be already used
    if (newGroup != null) {
      //Check that there isn't already a group with the same name in the database.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUPNAME_EXISTS);
      return false;
    }

    // document folder cannot already exist
    File docFolder = new File(Settings.getDocumentPath(), newname.replace('-', '/'));
    if (docFolder.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.FOLDER_EXISTS);
      return false;
    }

    // cannot turn a group into a project
    boolean hasParent = newname.indexOf('-') != -1;
    if (!GroupRule.isProject(current) && !hasParent) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUP_TO_PROJECT, "Cannot turn a group into a project");
      return false;
    }

    // config folders cannot already exist
    File webapp = new File(Settings.getContextPath());
    // Only projects own template and web config folders, so only they are checked for clashes at
    // the new name.
    if (GroupRule.isProject(current)) {
      Template newKit = new Template(newname);

      File template = TemplateFiles.getTemplateDirectory(newKit, webapp);
      if (template.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS, "Template folder "+newname+" already exists");
        return false;
      }

      File web = TemplateFiles.getWebDirectory(newKit, webapp);
      if (web.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS, "Woconfig folder "+newname+" already exists");
        return false;
      }
    }

    // if this is a sub-group of other projects the parent projects must exist
    if (hasParent) {
      // Walks each ancestor from the nearest up: for "a-b-c" it checks "a-b" and then "a". Every
      // ancestor must exist and be a project.
      String name = newname.substring(0, newname.lastIndexOf('-'));
      do {
        Group project;
        try {
          project = DatabaseQuery.getGroupByName(db, name);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load parent project from DB: {}", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load parent project from DB: " + ex.getMessage());
          return false;
        }

        if (project == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project "+name+" is missing");
          return false;
        }

        if (!GroupRule.isProject(project)) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project "+name+" is a group");
          return false;
        }
        // Stops when the remaining name has no "-", once the top-level project has been checked.
        if (name.indexOf('-') != -1) {
          name = name.substring(0, name.lastIndexOf('-'));
        } else {
          break;
        }
      } while (true);
    }

    // group/project name is valid
    return true;
  }

}
