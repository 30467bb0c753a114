/*
 * Starts a background job that loads the member's loading-zone files into a destination folder, or
 * a preview of that load when mode is "preview". process checks the optional uploadid, resolves
 * the destination URL, asks LoadingThreadFactory for a thread built from the xmlspec or from
 * defaults, and then applies request parameters on top of it through overrideWithParameters. The
 * thread is handed to ProcessManager and a description of it is written back with status ACCEPTED.
 * destinationURL is shared by process and getPermissionCheck, so the permission check and the load
 * both use the same computed destination.
 */
package com.obvavik.load.generators;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.AddWorkflow;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.SendNotification;
import com.obvavik.uri.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;

import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Starts a thread loading the files from the loading zone into the destination folder,
 * or previewing the load when the mode is "preview".
 */
@Requires(group=true, member=true)
public final class LoadingZoneStart implements Generator, SingleCheck {

  // static fields ----------------------------------------------------------

  private static final String TRUE = "true";

  // Methods --------------------------------------------------------------

  /**
   * @see com.obvavik.base.generator.Generator#process(com.obvavik.base.generator.GeneratorRequest,
   *      com.obvavik.base.generator.GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Member member = req.getMember();
    Group group = req.getGroup();
    // The @Requires annotation asks for both a group and a member; the assert only runs when
    // assertions are enabled.
    assert group != null && member != null;

    String uploadid = req.getParameter(StandardParameters.uploadid);
    // A missing uploadid is allowed and gives the member's default zone, but a present one must
    // pass isValidUploadID before it reaches the LoadingZone constructor.
    if (uploadid != null && !com.obvavik.load.LoadingZone.isValidUploadID(uploadid)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid uploadid");
      return;
    }

    // Get and check destination
    URL u = destinationURL(req, res);
    // A null URL means destinationURL has already written the error response, so nothing else is
    // written here.
    if (u == null) return;

    // Create loading zone
    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);
    String xmlspec = req.getParameter(StandardParameters.xmlspec);
    String token = SecurityUtils.getUserToken(req.getHttpServletRequest());
    // The token and session id are passed only to the XML-based factory methods; the default
    // thread is built without them.
    String sessionid = SecurityUtils.getPublisherSessionID(req);

    // Make thread
    ProcessThread thread;
    try {
      // Preview mode needs an xmlspec, and none of the destination, malware scan, sync folder or
      // override settings below are applied to the preview thread.
      if ("preview".equals(req.getParameter(StandardParameters.mode))) {
        if (xmlspec == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "An xmlspec is required for mode=preview");
          return;
        }
        // The factory reads the spec as a stream, so the parameter string is encoded as UTF-8
        // bytes.
        InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
        thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, member.getUsername(), group, sessionid, token, zone);
      } else {
        LoadingThread lthread;
        if (xmlspec == null) {
          lthread = LoadingThreadFactory.createDefault(member.getUsername(), true, group, zone);
        } else {
          InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
          lthread = LoadingThreadFactory.createFromXMLRequest(in, member.getUsername(), true, group, sessionid, token, zone);
        }
        lthread.setRemoveLoadingZone(uploadid != null); // Only if the uploadid was specified
        lthread.setGroupowner(group.getOwnerDirectory());
        // These setters run after the factory call, so they replace whatever values the factory
        // gave these properties.
        lthread.setDestination(u);
        lthread.setMalwareScan(SecurityUtils.isMalwareScan(req.getHttpServletRequest()));
        lthread.setSyncFolder(req.getParameter(StandardParameters.syncfolder, false));
        // A false result means a 400 error has already been written; the configured thread is
        // dropped without being started.
        if (!overrideWithParameters(req, res, lthread)) return;
        thread = lthread;
      }
    } catch (SAXException ex) {
      // A parse failure in the xmlspec becomes a 400 that carries the parser's message.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid xmlspec: "+ex.getLocalizedMessage());
      return;
    }

    ProcessManager manager = ProcessManager.getInstance();
    // The thread runs asynchronously, so the response only describes the started thread and uses
    // 202 Accepted, not a final result.
    manager.start(thread);
    UniversalPrinter printer = res.getUniversalWriter();
    printer.startObject("load-start");
    printer.write(thread);
    printer.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Applies optional request parameters to the loading thread, and an absent parameter leaves that
   * setting unchanged. Returns false after writing a 400 through res. Settings applied before the
   * failing parameter stay on the thread, but process then returns without starting it.
   */
  private boolean overrideWithParameters(GeneratorRequest req, GeneratorResponse res, LoadingThread lthread) {
    // Overrides
    String validate = req.getParameter(StandardParameters.validate);
    if (validate != null) {
      // Only the exact string "true" enables a flag, so "TRUE", "yes" or "1" all disable it.
      lthread.setValidateSchematron(TRUE.equals(validate));
    }
    String createxrefs = req.getParameter(StandardParameters.createxrefs);
    if (createxrefs != null) {
      lthread.setCreateXRefs(TRUE.equals(createxrefs));
    }
    String index = req.getParameter(StandardParameters.index);
    if (index != null) {
      lthread.setIndex(TRUE.equals(index));
    }
    // OverwriteBehavior
    String summary = req.getParameter(StandardParameters.summary);
    String overwrite = req.getParameter(StandardParameters.overwrite);
    // Both parameters are read together. For example, overwrite=true with summary=true gives
    // SUMMARY_ALWAYS, overwrite=true alone gives OVERWRITE, summary=true alone gives
    // SUMMARY_IF_NEEDED, and overwrite=false gives FAIL.
    if (overwrite != null || summary != null) {
      lthread.setOverwrite(TRUE.equals(overwrite) && TRUE.equals(summary) ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS :
                           TRUE.equals(overwrite)? LoadingThread.OverwriteBehavior.OVERWRITE :
                           TRUE.equals(summary)? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED :
                           LoadingThread.OverwriteBehavior.FAIL);
    }
    String overwrite_properties = req.getParameter(StandardParameters.overwrite_properties);
    if (overwrite_properties != null) {
      lthread.setOverwriteExistingProperties(TRUE.equals(overwrite_properties));
    }
    // Status
    String status = req.getParameter(StandardParameters.status);
    // Priority
    String priority = req.getParameter(StandardParameters.priority);
    // Check status and priority
    if (!URIUtils.checkStatus(res, status))
      return false;
    // Status and priority are both validated before any workflow is built, so an invalid priority
    // is rejected even when no status is given.
    if (!URIUtils.checkPriority(res, priority))
      return false;
    // Workflow
    if (status != null) {
      // An empty status clears the workflow. A non-empty status builds a new AddWorkflow that
      // carries the status, priority and the fields below.
      if (status.isEmpty()) {
        lthread.setWorkflow(null);
      } else {
        AddWorkflow workflow = new AddWorkflow(lthread);
        workflow.setStatus(status);
        workflow.setPriority(priority);
        // Assigned to
        String assign = req.getParameter(StandardParameters.assignedto);
        // An empty assignedto is stored as 0. A digits-only value such as "42" is parsed to 42,
        // and "4a" is rejected with 400.
        if ("".equals(assign)) {
          workflow.setAssignTo(0L);
        } else if (assign != null) {
          if (!Strings.isDigits(assign)) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid assignedto");
            return false;
          } else {
            workflow.setAssignTo(Long.parseLong(assign));
          }
        }
        // Due date
        String due = req.getParameter(StandardParameters.due);
        if ("".equals(due)) {
          // An empty due value is stored as the epoch date (time 0). Any other value must parse
          // through XLinkRule.parseDueDate.
          workflow.setDueDate(new Date(0L));
        } else if (due != null) {
          try {
            workflow.setDueDate(XLinkRule.parseDueDate(due));
          } catch (ParseException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid due date: "+ex.getMessage());
            return false;
          }
        }
        String description = req.getParameter(StandardParameters.description);
        // Content-type
        String contenttype = req.getParameter(StandardParameters.workflow_contenttype, "text/plain");
        // When no content type is given it defaults to text/plain, and only that and
        // application/xhtml+xml are accepted.
        if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml")) {
          res.setError(GeneratorStatus.BAD_REQUEST, "The only content types allowed are: text/plain, application/xhtml+xml");
          return false;
        }
        try {
          // The value returned by validateContent replaces the raw description, so the workflow
          // stores the validated form.
          description = XLinkRule.validateContent(contenttype, description);
        } catch (FoundationException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid description: "+ex.getMessage());
          return false;
        }
        workflow.setDescription(description);
        workflow.setContentType(contenttype);
        String labels = req.getParameter(StandardParameters.workflow_labels);
        if (labels != null) {
          if (!URIUtils.checkLabels(res, labels))
            return false;
          // The labels are checked first, then split on commas; "a,b" becomes two labels.
          workflow.setLabels(Strings.split(labels, ','));
        }
        // Notify.fromString is called even when the parameter is absent, so a null value reaches
        // it.
        workflow.setNotification(Notify.fromString(req.getParameter(StandardParameters.workflow_notify)));
        lthread.setWorkflow(workflow);
      }
    }
    // Check notify
    SendNotification notification = lthread.getNotificationSender();
    String notify_subject = req.getParameter(StandardParameters.notification_subject);
    if (notify_subject != null) {
      // The limit is inclusive: a 250-character subject is accepted and a 251-character one gets a
      // 400.
      if (notify_subject.length() > 250) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The notification-subject can not be more than 250 characters");
        return false;
      }
      notification.setSubject(notify_subject);
    }
    String notify_content = req.getParameter(StandardParameters.notification_content);
    if (notify_content != null)
      notification.setMessage(notify_content);
    String notify_labels = req.getParameter(StandardParameters.notification_labels);
    if (notify_labels != null) {
      if (!URIUtils.checkLabels(res, notify_labels))
        return false;
      notification.setLabels(Strings.split(notify_labels, ','));
    }
    String notify = req.getParameter(StandardParameters.notify);
    if (notify != null)
      notification.setNotify(notify);
    return true;
  }

  /**
   * Checks the destination URL.
   *
   * @param req The request.
   * @param res The response in case of an error
   *
   * @return The corresponding URL; or <code>null</code> if there is an error response.
   *
   * @throws DatabaseException If thrown while checking the Group URI.
   */
  private @Nullable URL destinationURL(GeneratorRequest req, @Nullable GeneratorResponse res) throws DatabaseException {

    // Compute destination url
    String url = req.getParameter(StandardParameters.url);
    // The folder parameter is used only when no url is given.
    String folder = req.getParameter(StandardParameters.folder, "");
    // An explicit url takes precedence, and the folder is then ignored.
    if (url != null) {
      // Decode the URL
      url = URLDecoder.decode(url, StandardCharsets.UTF_8);
      // make sure chars in folder names are properly escaped
      int schemeEnd = url.indexOf("://");
      if (schemeEnd > 0) {
        int pathStart = url.indexOf('/', schemeEnd+3);
        if (pathStart > 0) url = url.substring(0, pathStart) + RuleUtils.replaceNonFolderCharsKeepSlashes(url.substring(pathStart));
      }
    } else {
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      // A null res, as in the permission check, makes this return null without writing anything.
      if (guri == null) {
        if (res != null) res.setError(GeneratorStatus.SERVER_ERROR, "There is no default Group URI in the group.");
        return null;
      }
      folder = RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folder, StandardCharsets.UTF_8));
      // Leading slashes are removed so that joining with "/" gives exactly one separator.
      while (folder.startsWith("/"))
        folder = folder.substring(1);
      url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri))+"/"+folder;
    }
    // Trailing slashes are trimmed. An empty folder turns "base/" into "base", and "base/docs/"
    // becomes "base/docs".
    while (url.endsWith("/"))
      url = url.substring(0, url.length()-1);
    try {
      return URIRule.computeURL(url, req.getDatabase());
    } catch (MalformedURLException ex) {
      // A destination that URIRule.computeURL cannot turn into a URL is reported as a 400.
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "Invalid destination url: "+ex.getMessage());
      return null;
    }
  }

  // Check
  // -------------------------------------------------------------------

  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // No response is passed here, so no error is written. A destination that cannot be resolved
    // falls back to NoCheck, and process then computes it again and reports the error.
    URL u = destinationURL(req, null);
    if (u == null)
      return new NoCheck();
    // The member must pass ViewMemberCheck together with edit rights on the exact resolved
    // destination URI.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), u.toString()));
  }

}
