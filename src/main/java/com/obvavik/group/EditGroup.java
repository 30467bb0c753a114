/*
 * Applies a partial edit to the request's group: each setting parameter that is present is passed
 * to a mediator, absent ones are left as they are, and the mediator then applies the change with
 * the caller's administrator and project-manager standing. Custom properties are merged from
 * "property." and "defaultproperty." parameters against the group's current overrides. After the
 * commit it reindexes a non-project group whose template changed, sends modification
 * notifications, clears the membership cache and prints the updated group. A FoundationException
 * raised while setting or applying values becomes a 400 response with its message.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * @statuscode   400   Invalid group parameter
 */
@Requires(member=true, group=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class EditGroup implements Generator, SingleCheck {

  /** {@inheritDoc} */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Editing is allowed or refused against the group the request is bound to.
    return new EditGroupCheck(req.getGroup());
  }

  /** {@inheritDoc} */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String description = req.getParameter(StandardParameters.description);
    String title =  req.getParameter(StandardParameters.title);
    String owner = req.getParameter(StandardParameters.owner);
    String visibility = req.getParameter(StandardParameters.visibility);
    String template = req.getParameter(StandardParameters.template);
    String detailstype = req.getParameter(StandardParameters.detailstype);
    String relatedurl = req.getParameter(StandardParameters.relatedurl);
    String message = req.getParameter(StandardParameters.message);
    String access = req.getParameter(StandardParameters.access);
    String commenting = req.getParameter(StandardParameters.commenting);
    String moderation = req.getParameter(StandardParameters.moderation);
    String registration = req.getParameter(StandardParameters.registration);
    String defaultrole  = req.getParameter(StandardParameters.defaultrole);
    String defaultnotify  = req.getParameter(StandardParameters.defaultnotify);
    String common  = req.getParameter(StandardParameters.common);
    String editurls  = req.getParameter(StandardParameters.editurls);

    Database db = req.getDatabase();

    // Get the group the user is currently in
    Group group = req.getGroup();

    // Get the User that is editing this group
    Member mem = req.getAuthenticatedMember();

    // Get their user details from the UserDetailsManager
    UserDetails userdetails = new UserDetailsManager().get(db, mem.getId());

    // Administrator status is read from the flags in the user details fetched through the manager,
    // not from the member record.
    boolean admin = MemberRule.isAdministrator(userdetails.flags());

    // Project-manager standing is checked against the group's template project; when there is
    // none, or it is not a project, the flag stays false.
    Group templateProj = GroupRule.getTemplateProject(db, group);
    boolean projectManager = false;
        if (templateProj != null && GroupRule.isProject(templateProj)) {
            projectManager = MemberRule.isProjectManager(templateProj.getName(),userdetails.flags());
        }

    boolean templateChanged = false;

    try {
      GroupMediator mediator = new GroupMediator(db);

      if (description != null) {
        mediator.setDescription(description);
      }

      if (title != null) {
        mediator.setTitle(title);
      }

      if (owner != null) {
        mediator.setOwner(owner);
      }

      if (visibility != null) {
        mediator.setVisibility(visibility);
      }

      // A template equal to the group's current owner directory is ignored, so resending the same
      // value neither counts as a change nor triggers reindexing.
      if (template != null && !template.equals(group.getOwnerDirectory())) {
        mediator.setTemplate(template);
        templateChanged = true;
      }

      if (detailstype != null) {
        mediator.setDetailstype(detailstype);
      }

      if (relatedurl != null) {
        mediator.setRelatedurl(relatedurl);
      }

      if (message != null) {
        mediator.setMessage(message);
      }

      if (access != null) {
        mediator.setAccess(access);
      }

      if (commenting != null) {
        mediator.setCommenting(commenting);
      }

      if (moderation != null) {
        mediator.setModeration(moderation);
      }

      if (registration != null) {
        mediator.setRegistration(registration);
      }

      if (defaultrole != null) {
        mediator.setDefaultrole(defaultrole);
      }

      if (defaultnotify != null) {
        mediator.setDefaultnotify(defaultnotify);
      }

      if (common != null) {
        // Boolean.valueOf yields true only for "true" in any letter case; any other value, such as
        // "yes", sets false.
        mediator.setCommon(Boolean.valueOf(common));
      }

      if (editurls != null) {
        mediator.setEditURLs(Boolean.valueOf(editurls));
      }

      // Properties are gathered before the edit so the mediator holds both the field changes and
      // the full property set when it applies them.
      boolean edit_properties = handleProperties(req, group, mediator, db);

      // edit group
      boolean b = mediator.edit(group, admin, projectManager, edit_properties);

      // Commit comes before reindexing and notifications so those steps work on the saved group.
      req.getTransaction().commit();

      // update index
      if (templateChanged) {
        // Only non-project groups are reindexed when their template changes.
        if (!GroupRule.isProject(group)) {
          IndexMaster.getInstance().updateIndex(group, db);
        }
      }

      if (b) {

        // send a Group/Project Modified Notification
        if (GroupRule.isProject(group)) {
          ChangesManager.getInstance().modifyProject(db, group);
        } else {
          ChangesManager.getInstance().modifyGroup(db, group);
        }
      }

      if (edit_properties) {
        ChangesManager.getInstance().modifyGroupProperties(db, group);
      }

      // The membership cache is cleared for everyone after any successful edit, whether or not
      // anything changed.
      new MembershipCache().removeAll();

    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    // The root element name reflects whether the group is a project.
    out.startObject(GroupRule.isProject(group)? "project-modification":"group-modification");

    //output group details
    out.writeGroup(group, true, true, false, db);

    out.endObject();

    //flush the outputstream
    out.flush();
  }


  // Returns true when the request changes the override set. Example: current overrides
  // {color=blue, size=2} and request property.color=red: color differs, so the result is true and
  // red is set; size is not in the request, so 2 is set again to keep it. With
  // defaultproperty.size=true as well, size is skipped in the second loop and not set, and the
  // result is also true.
  private boolean handleProperties(GeneratorRequest req, Group grp, GroupMediator mediator, Database db) throws IOException, QueryFailedException {

    Properties currentProps = GroupProperties.getOverwritten(db, grp);
    boolean updateProperties = false;

    Set<String> pnames = req.getParameters().keySet();
    for (String pname : pnames) {
      // Only parameters with the "property." prefix are properties; its nine characters are
      // stripped to get the property name.
      if (!pname.startsWith("property.")) continue;
      String pn = pname.substring(9);
      String pv = req.getParameter(pname);

      String dp_name = "defaultproperty."+pn;
      // A "defaultproperty." flag of "true" wins over any value sent for the same property and
      // treats it as having no value.
      if ("true".equals(req.getParameter(dp_name))) {
        pv = null;
      }

      String old_pv = currentProps.getProperty(pn);
      // Null-safe comparison: adding an override that did not exist counts as a change, and so
      // does clearing one that does.
      if (!Strings.equals(old_pv, pv)) {
        updateProperties = true;
      }

      // Values equal to the current one are still set, so the mediator receives every property
      // named in the request that has a value.
      if (pv != null) {
        mediator.setProperty(pn, pv);
      }
    }

    Enumeration<Object> epnames = currentProps.keys();
    while (epnames.hasMoreElements()) {

      String pname = (String) epnames.nextElement();

      // defaults
      String dp_name = "defaultproperty."+pname;
      // An override marked for default is left out of the mediator and always counts as a change,
      // even when no "property." value was sent for it.
      if ("true".equals(req.getParameter(dp_name))) {
        updateProperties = true;
        continue;
      }

      // Overrides not named in the request are copied forward unchanged so a partial request does
      // not drop them.
      if (req.getParameter("property."+pname) == null) {
        mediator.setProperty(pname, currentProps.getProperty(pname));
      }
    }

    return updateProperties;
  }
}
