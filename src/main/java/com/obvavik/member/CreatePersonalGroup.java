/*
 * Creates the personal project and personal group of the member the request targets, after
 * checking that the "commenting" parameter has one of three allowed values. The personal project
 * creation call runs on every valid request. Everything else happens only when no personal group
 * exists yet: the group is created, its default documents can be generated, and each PSML document
 * has its cross-references resolved and its structure stored. The transaction is then committed,
 * the group and document changes are recorded, and cached user details are dropped. The group,
 * whether new or existing, is written to the response.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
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
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the members personal group.
 *
 */
@Requires(member= true, database= true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class CreatePersonalGroup implements Generator, SingleCheck {

  // Failures while building default content are logged here rather than failing the request.
  private static final Logger LOGGER = LoggerFactory.getLogger(CreatePersonalGroup.class);

  // The content permission annotation names ViewGroupCheck, while the check returned for the
  // request is ManageAccountCheck.
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // Default documents are created unless the parameter is explicitly false.
    boolean createdocuments = req.getParameter(StandardParameters.createdocuments, true);
    String commenting = req.getParameter(StandardParameters.commenting, "reviewer");
    // Only "public", "reviewer" or "contributor" are accepted. A missing parameter defaults to
    // "reviewer".
    if (!"public".equals(commenting) && !"reviewer".equals(commenting) && !"contributor".equals(commenting)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The commenting must be 'public','reviewer' or 'contributor'");
      return;
    }

    Member member = req.getMember();
    Database db = req.getDatabase();

    Group members = GroupRule.getMemberProject(db);
    // This runs before the existing-group test, so it executes even when the member already has a
    // personal group.
    Group project = GroupRule.createMemberPersonalProject(db, member, members);
    Group grp = GroupRule.getMemberPersonalGroup(db, member);

    // If a personal group already exists, nothing is created or recorded and the existing group is
    // only written out.
    if (grp == null) {
      // Create group
      grp = GroupRule.createMemberPersonalGroup(db, member, project, commenting);
      // Get the default URI for this group
      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      // This stays null when the group has no default URI, when documents are not requested, or
      // when their creation threw. In those cases no structures are built and no URI changes are
      // recorded.
      Collection<URI> created = null;
      if (guri != null) {
        // Possibility to not create the default documents
        if (createdocuments) {
          // Create the default content
          try {
            created = GroupRule.createDefaultDocuments(grp, member, db);
          } catch (FoundationException ex) {
            LOGGER.error("Failed to create default documents", ex);
          }
        }
        if (created != null) {
          for (URI uri : created) {
            // Rebuild PSML docs
            if (URIRule.isPSML(uri)) {
              // The mediator works on behalf of the member and uses the document's creation date.
              // It is set to create edits, keep going past errors and build a structure.
              XRefMediator mediator = new XRefMediator(grp, uri, member, uri.getDateCreated(), db);
              mediator.setCreateEdit(true);
              mediator.setFailOnFirstError(false);
              mediator.setBuildStructure(true);
              // Try-with-resources closes the fetcher. A fetch or xref failure is only logged, and
              // the structure step below still runs with whatever the mediator holds.
              try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
                mediator.mediateNewDocument(fetcher.getContent());
              } catch (URIException ex) {
                LOGGER.error("Unable to fetch document", ex);
              } catch (XRefException ex) {
                LOGGER.error("Unable to resolve xrefs", ex);
              }
              try {
                // Create in the DB
                Structure.createStructureXLink(mediator.getStructureXML(), uri, grp, member, uri.getDateCreated(), "Document Create", db);
              } catch (DatabaseException ex) {
                LOGGER.error("Failed to create structure in DB", ex);
              }
            }
          }
        }
        // Commit before recording the changes
        req.getTransaction().commitAndStart();
        // Changes are recorded only after the commit: the group first, then each created URI
        // together with the groups that URI belongs to.
        ChangesManager changes = ChangesManager.getInstance();
        changes.createGroup(db, grp);
        if (created != null) {
          for (URI uri : created) {
            changes.createURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
          }
        }
        // The member's entry in UserDetailsManager is removed once the group exists.
        new UserDetailsManager().remove(member.getId());
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.writeGroup(grp, true, true, true, false);
    out.flush();
  }

}
