package com.obvavik.developer;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * Static helpers shared by the developer services; the class cannot be instantiated.
 */
final class DevUtils {

  private DevUtils() {
  }

  /**
   * Accepts only readable, non-hidden files whose names do not start with a dot, so folders such
   * as ".export" are left out of listings.
   */
  protected static final FileFilter READABLE_AND_VISIBLE =
      file -> file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;

  /**
   * Looks at the location to see if the current project is allowed to change the resource
   * at the specified location.
   *
   * <p>Only files under /WEB-INF/template/{templates} can be edited.
   * And we can only edit the templates associated with the project.
   *
   * @param db       The database
   * @param location The location in a template kit in the webapp
   * @param project  The project group - if use - can be null
   *
   * @return <code>true</code> if the current file can be edited;
   *         <code>false</code> otherwise.
   *
   * @throws QueryFailedException If the query failed
   */
  public static boolean allowEditing(Database db, String location, Group project) throws QueryFailedException {
    // get the template
    Template kit = TemplateFactory.forLocation(location+'/');
    // A trailing slash is appended so that a bare template folder location still resolves to its
    // kit. The default template can never be edited.
    if (kit == null || kit.isDefault()) return false;
    if (project != null) {
      // With a project given, its name must equal the kit name exactly.
      return project.getName().equals(kit.name());
    } else {
      Group p = DatabaseQuery.getGroupByName(db, kit.name());
      // Without a project, editing is allowed only when a group of the kit's name exists and is a
      // project.
      return p != null && GroupRule.isProject(p);
    }
  }

  /**
   * Looks at the location to see if the current user is allowed to view the resource
   * at the specified location.
   *
   * <p>Only templates associated with the user's groups can be viewed.
   *
   * @param location The location in a template kit in the webapp
   * @param projects The user's projects
   *
   * @return <code>true</code> if the current file can be viewed;
   *         <code>false</code> otherwise.
   */
  public static boolean allowViewing(String location, Collection<Group> projects) {
    // get the template
    Template kit = TemplateFactory.forLocation(location);
    if (kit == null) return false;
    // project templates can be viewed by the group, default can be viewed by anyone
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // The default and global templates are viewable by anyone; every other kit needs a matching
    // project name among the user's projects.
    if (kit.isDefault() || kit.name().equals(globalTemplate)) return true;
    for (Group p : projects) {
      if (p.getName().equals(kit.name())) return true;
    }
    return false;
  }

}
