/*
 * Starts a background Schematron validation of the documents linked from a publication, keeping
 * only those that belong to the requesting group, and replies with a reference to the running
 * process. The "shared" flag works as it does for folder validation: it adds an edit-group
 * permission check and gives the report a fixed, shareable filename. process checks the group and
 * schema name, looks up the publication within the group, and gets its XLink. It uses that link to
 * query the publication's URIs, queues the ones that pass the group check, and starts the
 * ValidateThread through ProcessManager.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate all documents in a publication.
 *
 */
@Requires(group=true, member=true, parameters={"schema", "publicationid"})
@PublicAPI
public final class ValidatePublication implements Generator, MultipleCheck {

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    // Unlike folder validation, no particular URI is given here, so the edit check is made against
    // the group alone.
    checks.add(new EditURICheck(group));
    if (req.getParameter(StandardParameters.shared, false))
      checks.add(new EditGroupCheck(group));
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    Member member = req.getMember();
    Group group = req.getGroup();
    // A project group is rejected before any parameter or publication is read.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName()+" is a project");
      return;
    }

    String schematron = req.getParameter(StandardParameters.schema);
    boolean shared = req.getParameter(StandardParameters.shared, false);
    // The suffix check keeps the later substring(…, length()-4) on the shared filename valid.
    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Schema must end with .sch");
      return;
    }

    // load publication
    String pubid = req.getParameter(StandardParameters.publicationid);
    // The lookup is scoped to the group, so an ID belonging to another group also ends in
    // NOT_FOUND.
    Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, group);
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Publication not found with ID: " + pubid);
      return;
    }

    // The publication's XLink, not the publication itself, is what getURIsForPublication uses to
    // list the documents.
    XLink pub_xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());

    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    thread.setReportAttribute("publicationid", pubid);
    thread.setReportAttribute("publication-title", pub.getTitle());
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));
    if (shared) {
      // Worked example: publicationid "p1" with schema "rules.sch" gives
      // "publication_p1_rules.xml" before non-filename characters are replaced.
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars("publication_" + pubid +"_" + schematron.substring(0, schematron.length()-4)+".xml"));
    }

    // find all uris in publication
    try {
      Collection<URI> uris = DatabaseQuery.getURIsForPublication(db, pub_xlink);
      boolean foundOne = false;
      for (URI uri : uris) {
        // Each URI costs one more database check. Documents outside the group are silently skipped
        // rather than reported.
        if (URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
          thread.addURIToValidate(uri.getId());
          foundOne = true;
        }
      }
      // return status only if no documents found
      if (!foundOne) {
        // When no linked document belongs to the group, the request fails and no thread is
        // started.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in publication: "+ex.getMessage());
      return;
    }

    // start process
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // return reference to process thread
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("publication-validation");
    thread.toXML(xml);
    xml.closeElement();
    // ACCEPTED is set because validation continues in the started thread after this response.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
