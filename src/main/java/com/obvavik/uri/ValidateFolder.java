/*
 * Starts a background Schematron validation of every non-folder document in a folder, optionally
 * including its subfolders, and replies at once with a reference to the running process.
 * getPermissionChecks and process both read the "shared" parameter: when it is set, one adds an
 * edit-group check and the other gives the report a shared output filename. process rejects bad
 * input before creating anything. It then configures a ValidateThread with report attributes,
 * queues the ids returned by the directory or subpath query, and starts the thread through
 * ProcessManager. The report is written later by the thread, not by this response.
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
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate all documents in a folder.
 *
 */
@Requires(group=true, member=true, uri=true, parameters="schema")
@PublicAPI
public final class ValidateFolder implements Generator, MultipleCheck {

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    checks.add(new EditURICheck(group, req.getURI()));
    // A shared report gets a named output file, which ValidateThread places in the group's shared
    // validation folder rather than the member's temp folder, so editing the group is also
    // required.
    if (req.getParameter(StandardParameters.shared, false))
      checks.add(new EditGroupCheck(group));
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    URI uri = req.getURI();
    // A missing URI is answered the same way as a URI of any type other than "folder".
    if (uri == null || !"folder".equals(uri.getType())) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);
      return;
    }

    Group group = req.getGroup();
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName()+" is a project");
      return;
    }

    String schematron = req.getParameter(StandardParameters.schema);
    String extension = req.getParameter(StandardParameters.extension);
    String documenttype = req.getParameter(StandardParameters.documenttype);
    boolean includeSubDirectories = req.getParameter(StandardParameters.include_descendants, false);
    boolean shared = req.getParameter(StandardParameters.shared, false);
    // The suffix check is what makes the substring on the shared filename line sound, since that
    // line strips the last four characters. A name such as "default" without ".sch" is rejected
    // here.
    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Schema must end with .sch");
      return;
    }

    String mediatype = null;
    // With no extension, mediatype stays null and is passed to the query as is.
    if (extension != null)
      mediatype = Settings.get(SettingsFile.MIME, extension);

    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    thread.setReportAttribute("folder", uri.getPath());
    thread.setReportAttribute("folderuri", uri.getId().toString());
    thread.setReportAttribute("extension", extension);
    thread.setReportAttribute("documenttype", documenttype);
    thread.setReportAttribute("include-subdirectories", includeSubDirectories ? "true" : "false");
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));
    if (shared) {
      // Worked example: with documenttype empty, extension "xml" and schema "rules.sch", the name
      // becomes "document_xml_rules.xml". With documenttype "note", it becomes
      // "psml_note_rules.xml". Both then pass through replaceNonFilenameChars.
      String output = Strings.isEmpty(documenttype)   ? ("document"+(!Strings.isEmpty(extension) ? "_"+extension : ""))
                                                      : ("psml_"+documenttype);
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars(output+"_"+schematron.substring(0, schematron.length()-4)+".xml"));
    }

    // find all uris in folder (and its subfolders if requested)
    String path = uri.getPath();
    // The queries are given a path that ends in a separator, so "/docs" becomes "/docs/".
    if (!path.endsWith("/"))
      path = path+"/";

    try {
      // Without include_descendants, only the directory query runs. With it, the subpath query
      // runs instead, and its call takes no trailing false argument.
      Collection<URI> children = !includeSubDirectories
          ? DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, mediatype, documenttype, false)
          : DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, mediatype, documenttype);
      boolean foundOne = false;
      for (URI child : children) {
        if (shouldValidate(child)) {
          // addURIToValidate ignores an id that is already queued.
          thread.addURIToValidate(child.getId());
          foundOne = true;
        }
      }
      // return status only if no documents found
      if (!foundOne) {
        // When every child is a folder, or there are none, the thread is never started.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in folder: "+ex.getMessage());
      return;
    }

    // start process
    ProcessManager manager = ProcessManager.getInstance();
    // The validation runs apart from this request. The thread reports its own failures to its
    // transcript.
    manager.start(thread);

    // return reference to process thread
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("folder-validation");
    thread.toXML(xml);
    xml.closeElement();
    // ACCEPTED is set because the work is still pending when the response is sent.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Check if uri should be validated (folders are skipped).
   *
   * @param uri  The uri to check
   * @return  true if uri is not a folder
   */
  private boolean shouldValidate(URI uri) {
    // Only the type "folder" is excluded, so every other type is queued.
    return !"folder".equals(uri.getType());
  }

}
