/*
 * Generator that creates either a project (project=true) or a group inside the project named by
 * projectname, using request parameters. The permission check depends on those same two
 * parameters, and the request gets no check when neither is given, because process then rejects
 * it. process collects the settings with their defaults and passes them, along with any
 * "property." parameters, to GroupMediator, which creates the group. For groups it then gathers
 * folder URIs and creates default documents with their cross-references and structure. It commits,
 * records one change batch for the new group, its URIs and, if the creator was added, their
 * membership, then writes the group out.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateGroupCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.psml.Structure;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator used to create a new group.
 */
@Requires(member=true, parameters={"shortname", "description"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateGroup implements Generator, SingleCheck {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateGroup.class);

  /**
   * Retrieves the permission check that this generator needs to run.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // With project=true, project-creation rights are required whatever projectname says; otherwise
    // a named project requires group-creation rights inside it.
    boolean   project = req.getParameter(StandardParameters.project, false);
    String projectname = req.getParameter(StandardParameters.projectname);

    PermissionCheck check;
    if (project)
      check = new CreateProjectCheck(req.getHttpServletRequest());
    else if (projectname != null)
      check = new CreateGroupCheck(DatabaseQuery.getGroupByName(req.getDatabase(), projectname));
    else
      check = new NoCheck();

    return check;
  }

  /**
   * Creates a new group or project.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String projectname  = req.getParameter(StandardParameters.projectname);
    String shortname    = req.getParameter(StandardParameters.shortname);
    String description  = req.getParameter(StandardParameters.description);
    String title        = req.getParameter(StandardParameters.title);
    boolean project     = req.getParameter(StandardParameters.project, false);
    // Both flags default to true, so the creator joins the new group and default documents are
    // made unless the request turns them off.
    boolean addmember   = req.getParameter(StandardParameters.addmember, true);
    boolean createdocuments = req.getParameter(StandardParameters.createdocuments, true);
    String owner        = req.getParameter(StandardParameters.owner);
    String visibility   = req.getParameter(StandardParameters.visibility);
    String template     = req.getParameter(StandardParameters.template);
    String detailstype  = req.getParameter(StandardParameters.detailstype);
    String relatedurl   = req.getParameter(StandardParameters.relatedurl);
    String hosturl      = req.getParameter(StandardParameters.hosturl);
    String host         = req.getParameter(StandardParameters.host);
    String message      = req.getParameter(StandardParameters.message);
    String access       = req.getParameter(StandardParameters.access, "member");
    String commenting   = req.getParameter(StandardParameters.commenting, "reviewer");
    String moderation   = req.getParameter(StandardParameters.moderation, "reviewer");
    String registration = req.getParameter(StandardParameters.registration, "normal");
    // The default role depends on the kind being created: "contributor" for a project and
    // "reviewer" for a group, unless the parameter overrides it.
    String defaultrole  = req.getParameter(StandardParameters.defaultrole, project? "contributor" : "reviewer");
    String defaultnotify= req.getParameter(StandardParameters.defaultnotify, "immediate");
    boolean common      = req.getParameter(StandardParameters.common, false);
    boolean editurls    = req.getParameter(StandardParameters.editurls, false);

    // Derive the host from the host URL if not specified
    if (host == null && hosturl != null) {
      try {
        // Used only when no host parameter was given, taking the host part of hosturl; a malformed
        // hosturl stops the request with BAD_REQUEST.
        host = new URL(hosturl).getHost();
      } catch (MalformedURLException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, "The hosturl is not a valid URL.");
        return;
      }
    }

    // Simple verification - most verification is done in GroupMediator
    if (!project && projectname == null) {
      // A group must belong to a project, so it needs projectname, while a project may be created
      // with or without one.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, "The projectname must be specified if creating a group");
      return;
    }

    // Check Member permissions
    Database db = req.getDatabase();
    Member mem = req.getAuthenticatedMember();
    // The administrator and project-manager flags come from the creator's user details and go to
    // create below; without a projectname the project-manager flag is always false.
    UserDetails userdetails = new UserDetailsManager().get(db, mem.getId());
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    boolean projectManager = projectname == null ? false : MemberRule.isProjectManager(projectname, userdetails.flags());

    Group group;
    try {
      // Create group
      GroupMediator mediator = new GroupMediator(db, projectname, shortname, description, host, addmember? req.getMember() : null);
      mediator.setProject(project);
      mediator.setTitle(title);
      mediator.setOwner(owner);
      mediator.setVisibility(visibility);
      mediator.setTemplate(template);
      mediator.setDetailstype(detailstype);
      mediator.setRelatedurl(relatedurl);
      mediator.setMessage(message);
      mediator.setAccess(access);
      mediator.setCommenting(commenting);
      mediator.setModeration(moderation);
      mediator.setRegistration(registration);
      mediator.setDefaultrole(defaultrole);
      mediator.setDefaultnotify(defaultnotify);
      mediator.setCommon(common);
      mediator.setEditURLs(editurls);
      Set<String>pnames = req.getParameters().keySet();
      for (String pname : pnames) {
        // Each parameter named "property.<name>" becomes a custom property: "property.colour=blue"
        // sets "colour" to "blue", since 9 is the length of the "property." prefix.
        if (pname.startsWith("property.")) {
          String propName = pname.substring(9);
          String propValue = req.getParameter(pname);
          mediator.setProperty(propName, propValue);
        }
      }
      // Any FoundationException from validation or creation becomes a BAD_REQUEST carrying its
      // message, and nothing after this step runs.
      group = mediator.create(admin, projectManager);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    // Check only for groups
    Collection<URI> uris = new ArrayList<>();
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    // Projects skip this step; for a group with a default URI, the list becomes the folder URIs
    // the check returns, so they are recorded as changes below.
    if (guri != null && !project)
      // Check for any incoming folder uris
      uris = GroupURIRule.checkForFolderURIs(guri, mem, db);

    // Create default documents
    if (!project && createdocuments) {
      Collection<URI> created = null;
      try {
        // A failure here is logged but does not stop creation, and the group is kept without
        // default documents.
        created = GroupRule.createDefaultDocuments(group, req.getMember(), db);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create default documents: {}", ex);
      }
      if (created != null) {
        for (URI uri : created) {
          // Only PSML documents get cross-references resolved and a structure record; other
          // created URIs are just recorded in the batch.
          if (URIRule.isPSML(uri)) {
            XRefMediator mediator = new XRefMediator(group, uri, req.getMember(), uri.getDateCreated(), db);
            mediator.setCreateEdit(true);
            mediator.setFailOnFirstError(false);
            mediator.setBuildStructure(true);
            // Each failure in this block is logged and skipped, so one bad document does not block
            // the others; try-with-resources closes the fetcher even when mediation throws.
            try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
              mediator.mediateNewDocument(fetcher.getContent());
            } catch (URIException ex) {
              LOGGER.error("Unable to fetch document", ex);
            } catch (XRefException ex) {
              LOGGER.error("Unable to resolve xrefs", ex);
            }
            try {
              Structure.createStructureXLink(mediator.getStructureXML(), uri, group, req.getMember(), uri.getDateCreated(), "Document Create", db);
            } catch (DatabaseException ex) {
              LOGGER.error("Failed to create structure in DB", ex);
            }
          }
        }
        // The created documents join the folder URIs, so all of them are recorded in the change
        // batch.
        uris.addAll(created);
      }
    }

    // Commit before recording the changes
    req.getTransaction().commitAndStart();

    // Save changes
    ChangesManager changes = ChangesManager.getInstance();
    // The batch is started only after the commit above, so every lookup it makes sees the
    // committed group, URIs and membership.
    ChangesBatch   batch   = new ChangesBatch("Create "+(project? "project " : "group ") + group.getName());
    changes.startBatch(db, batch);
    if (project) {
      changes.createProject(db, batch, group);
    } else {
      changes.createGroup(db, batch, group);
    }
    // Each URI is recorded together with the groups it belongs to, which are looked up afresh for
    // each URI.
    if (uris != null && !uris.isEmpty()) {
      for (URI uri : uris) {
        changes.createURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      }
    }
    // The membership is read back from the database for the record, then the creator's cached user
    // details are dropped so the next read includes the new group.
    if (addmember) {
      // Save changes
      changes.createMembership(db, batch, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), req.getMember().getId()));
      UserDetailsManager user_manager = new UserDetailsManager();
      user_manager.remove(req.getMember().getId());
    }
    changes.completeBatch(db, batch);

    // Return the group's information
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject(project? "project-creation" : "group-creation");
    // The same writeGroup flags are used for both kinds, and only the element name differs between
    // project and group.
    out.writeGroup(group, true, true, false, false);
    out.endObject();
    out.flush();
  }

}
