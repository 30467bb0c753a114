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
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * This generator archives a group.
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ArchiveGroup implements Generator, SingleCheck {

  /** Maximum length of the archived group name */
  private static final int MAX_GROUP_LENGTH = 55;

  /** Maximum number of attempts to find an unused name */
  private static final int MAX_RENAME_ATTEMPTS = 10000;

  /**
   * @return The permission to archive the group.
   */
  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Caller must be allowed to archive the request group.
    return new ArchiveGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();

    // Archiving an already archived group is rejected.
    if (GroupRule.isArchived(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUP_ARCHIVED, "Group is already archived");
      return;
    }

    String newname = findGroupName(group, req.getDatabase());
    // A null name means every candidate up to the attempt limit was taken.
    if (newname == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Failed to find valid archived name for group "+group.getName());
      return;
    }
    // Archiving readies group to live in a project.
    GroupRule.ensureParentProjectsExist(newname, group, req.getDatabase());

    // The rename runs in a background thread, so the response reports it with 202 Accepted rather
    // than the final result.
    RenameGroupThread thread = RenameGroupThread.archive(req.getMember().getUsername(), group, newname);

    // start process via the process manager so it is recorded.
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-archive");
    thread.print(out);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Returns a non-null value if the group name is valid and available.
   *
   * @param group the group
   * @param db    database
   *
   * @return name if it's available
   */
  private String findGroupName(Group group, Database db) throws QueryFailedException {
    // Names already starting with "archive-" are kept unchanged and not checked for clashes.
    String originalName = group.getName();

    // check the group does not start with archive already
    if (!originalName.startsWith("archive-")) {
      String group_name  = validateGroupNameLength("archive-" + originalName);

      // check the new name is not taken
      Group match = null;
      // Tries "archive-name", then "archive-name_1" up to "archive-name_9999", keeping the first
      // unused one.
      for (int j=1; j < MAX_RENAME_ATTEMPTS; j++) {
        // check the new group name is not taken
        match = DatabaseQuery.getGroupByName(db, group_name);
        if (match == null)
          break; // got one
        group_name = validateGroupNameLength("archive-" + originalName + "_" + j);
      }

      if (match != null)
        return null; // failed

      return group_name;

    } else {

      return originalName;
    }
  }

  /**
   * Ensure the length is <= MAX_GROUP_LENGTH
   *
   * @param name the name
   *
   * @return a valid name which may be re-used
   */
  private String validateGroupNameLength(String name) {
    if (name == null)
      return null;
    // When too long, the text before the last underscore is cut so the suffix survives. Example: a
    // 60-character name ending "_3" loses 5 characters before "_3", giving 55.
    if (name.length() > MAX_GROUP_LENGTH) {
      int lastUnderscore = name.lastIndexOf('_');
      if (lastUnderscore == -1)
        return name.substring(0, MAX_GROUP_LENGTH);
      else
        return name.substring(0, lastUnderscore - (name.length() - MAX_GROUP_LENGTH)) + name.substring(lastUnderscore);
    }
    return name;
  }

}
