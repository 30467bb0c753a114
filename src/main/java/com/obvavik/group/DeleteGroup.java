/*
 * Deletes the request's group and writes its details as the response; for a project it also
 * removes the project's template directory. A project is refused while any group named with the
 * project name plus a hyphen still exists. The group row is removed first, then the template
 * folder, then the user details cache is emptied and the transaction committed. The change
 * notification is sent only after the commit, and the printed output is flushed last.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.DeleteGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

@Requires(database=true, group=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class DeleteGroup implements Generator, SingleCheck {

  /** {@inheritDoc} */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Deletion rights are judged on the group the request is bound to, not on any parameter.
    return new DeleteGroupCheck(req.getGroup());
  }

  /** {@inheritDoc} */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException, CommitTransactionException {

    Database db = req.getDatabase();

    Group grp  = req.getGroup();

    // Computed once here and used both for the subproject check and for the template cleanup
    // further down.
    boolean is_project = GroupRule.isProject(grp);

    if (is_project) {
      // check no group start with this.
      Collection<Group> groups = DatabaseQuery.getGroupsByNameStartsWith(db, grp.getName()+"-");
      if (!groups.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Project's groups/subprojects must be deleted or archived before deleting the project.");
        return;
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    // The group is printed before it is deleted, so the response describes the group as it was
    // before removal.
    out.startObject("group-delete");

    //output group details
    out.writeGroup(grp);

    out.endObject();

    // Id and name are copied out here because the notification after the commit still needs them
    // once the group row is gone.
    Long grpid = grp.getId();
    String grpname = grp.getName();
    req.getAuthenticatedMember().getId();
    boolean isProject = GroupRule.isProject(grp);

    try {
      // delete the group from the database
      GroupRule.deleteGroup(db, grp);
      SecurityLog.error(SecurityLog.EventType.DELETION,
          "{} {} was deleted", (isProject?"Project":"Group"), grpname);
    } catch (DatabaseException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to delete the group from the database: "+e.getMessage());
      return;
    } catch (FoundationException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupErrorID.FAILED_DELETE_GROUPURI,
              "Failed to delete group folder: "+e.getMessage());
      return;
    }

    if (is_project) {
      // delete template
      File webapp = new File(Settings.getContextPath());
      // The template folder is located under the web application root from a template named after
      // the project.
      Template kit  = new Template(grpname);
      File templateDir = TemplateFiles.getTemplateDirectory(kit, webapp);
      // A project without a template folder is not an error; only an existing folder is removed.
      if (templateDir.exists()) {
        try {
          URIRule.deleteDir(templateDir);
        } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to delete project template: "+ex.getMessage());
          return;
        }
      }
    }

    // empty group cache
    UserDetailsManager user_manager = new UserDetailsManager();
    // Cached user details are cleared for all users, not only the deleted group's members.
    user_manager.removeAll();

    // commit
    req.getTransaction().commit();

    if (isProject) {
      // Notifications go out only after the commit returns, so a commit that throws never produces
      // a deletion notice.
      ChangesManager.getInstance().deleteProject(db, grpid, grpname);
    }else {
      ChangesManager.getInstance().deleteGroup(db, grpid, grpname);
    }

    //flush the outputstream
    out.flush();

  }

}
