package com.obvavik.load.servlets;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.ZipChecker;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.uri.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles upload requests from Obvavik.
 */
final class UploadHandler {

  private static final String FILENAME_HEADER = "X-File-Name";

  private static final String GROUP_PARAMETER = "group";

  private static final String FOLDER_PARAMETER = "folder";

  private static final String URL_PARAMETER = "url";

  private static final String MEMBER_PARAMETER = StandardParameters.member.name();

  private static final String OVERWRITE_PARAMETER = "overwrite";

  private static final String OVERWRITE_PROPERTIES_PARAMETER = "overwrite-properties";

  private static final String UPLOADID_PARAMETER = "uploadid";

  private static final String XLINKID_PARAMETER = "xlinkid";

  private static final String TITLE_PARAMETER = "title";

  private static final String DOCID_PARAMETER = "docid";

  private static final String LABELS_PARAMETER = "labels";

  private static final String DESCRIPTION_PARAMETER = "description";

  private static final String AUTOLOAD_PARAMETER = "autoload";

  private static final String FILENAME_PARAMETER = "filename";

  private static final String ROOT_FOLDER = "/";

  private static final String TRUE = "true";

  private static final Logger LOGGER = LoggerFactory.getLogger(UploadHandler.class);

  /**
   * 100MB by default
   */
  public static final long DEFAULT_MAX_UPLOAD_SIZE = 100000000;

  void handlePut(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    // Validate parameters
    // [comes from url]: group, (folder or url if autoload)
    // [comes from body]: file
    // [comes from header or url]: filename
    // [optional, autoload only]: title, labels etc
    // [optional]: overwrite
    // [optional]: xlinkid, uploadid
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    boolean autoload = "true".equals(req.getParameter(AUTOLOAD_PARAMETER));
    String xlinkid = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String groupname = req.getParameter(GROUP_PARAMETER);
    String folder = req.getParameter(FOLDER_PARAMETER);
    String url = req.getParameter(URL_PARAMETER);
    String member = req.getParameter(MEMBER_PARAMETER);
    RequestDetails details = null;
    String uploadid;
    Long authorid;
    IncomingFile file;
    // Get database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    // Check http headers
    boolean ok = checkPutPreconditions(req, res);
    if (!ok) return;
    // Everything else via database
    Transaction tr = new Transaction(db);
    try {
      // Begin transaction
      tr.begin();
      Permissions perm = new Permissions();
      Group gp = DatabaseQuery.getGroupByName(db, groupname);
      if (gp == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group");
        tr.abort();
        return;
      }
      groupId = gp.getId();
      groupName = gp.getName();
      // Compute url
      URL u = null;
      if (autoload) {
        u = computeDestination(gp, url, folder, db, res);
        if (u == null) {
          tr.abort();
          return;
        }
      }
      Member author = null;
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member");
          tr.abort();
          return;
        }
      }
      // Now check that the user has permission to edit the url
      PermissionCheck check = uploadidParam == null && xlinkid != null? new ViewMembersCheck(gp)
                            : u == null? new EditURICheck(gp) : new EditURICheck(gp, u.toString());
      if (author != null)
        check = new ViewMemberCheck(author, check);
      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }

      assert perm.getUserDetails() != null;
      boolean admin = MemberRule.isAdministrator(perm.getUserDetails().flags());
      // Check anti csrf token
      if (!CSRF.validateAntiCSRFToken(req)) {
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        // The body is drained after the 419 so the client, which may still be streaming the
        // upload, can read the error rather than seeing the connection reset.
        HttpRequests.consumeInputStream(req);
        return;
      }

      String filename = req.getHeader(FILENAME_HEADER);
      if (filename == null) {
        filename = req.getParameter(FILENAME_PARAMETER);
      }
      String extension = filename == null? null : URIRule.getExtension(filename).toLowerCase();
      if (extension != null) {
        if (xlinkid != null && extension.equals("psml")) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "PSML files can't be attached");
          tr.abort();
          return;
        }
        if (xlinkid != null && RuleUtils.forbiddenAttachmentExtensions().contains(extension)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Files with this extension can't be attached as they may be harmful");
          tr.abort();
          return;
        }
        if (!admin && RuleUtils.forbiddenUploadExtensions().contains(extension)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Files with this extension can only be uploaded by administrators as they may be harmful");
          tr.abort();
          return;
        }
      }

      // With no member parameter the upload is attributed to the authenticated user, whose ID
      // comes from the permission check above.
      if (author == null)
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      authorid = author.getId();

      uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      // A supplied uploadid or xlinkid that does not resolve is an error. When neither is
      // supplied, a null uploadid is allowed and only autoload needs one generated.
      if (uploadid == null && (uploadidParam != null || xlinkid != null)) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid uploadid or xlinkid");
        tr.abort();
        return;
      }
      if (autoload && uploadid == null) {
        uploadid = UploadHandler.generateUploadID();
      }
      LoadingZone zone = new LoadingZone(groupname, gp.getOwnerDirectory(), authorid, uploadid);
      // Save new file
      file = zone.newFile(filename);

      // Existing files are kept unless the request has overwrite=true exactly. Any other value, or
      // a missing parameter, counts as false.
      if (file.exists() && !TRUE.equals(req.getParameter(OVERWRITE_PARAMETER))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }

      // Count loaded files if in conversation mode
      if (xlinkid != null) {
        // Files already in the zone are loaded first so that the attachment limit counts them
        // along with the new file.
        zone.loadExistingFiles();
        if (tooManyFiles(zone)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
          tr.abort();
          return;
        }
      }

      LOGGER.debug("destination: {}", file);

      try (InputStream in = req.getInputStream()) {
        file.save(in);
      } catch (IOException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write new file: " + ex.getMessage());
        tr.abort();
        return;
      }

      // Reject invalid or malicious ZIP files
      if ("zip".equalsIgnoreCase(extension) && isInvalidZip(file.getFile())) {
        file.getFile().delete();
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Ignoring malicious/invalid ZIP file");
        tr.abort();
        return;
      }

      if (autoload) {
        // Inspecting first reads any metadata embedded in the file, so the autoload parameters
        // applied next override it rather than being overwritten by it.
        file.inspect(zone); // we need to inspect the metadata if present so that we can update it based on the parameters
        if (!updateZoneForAutoload(zone, getParameters(req), res)) {
          tr.abort();
          return;
        }
        details = new RequestDetails(author.getUsername(), authorid, perm.getAddEditXLinks(), u, gp.getId(), gp.getName(), gp.getOwnerDirectory(), "true".equals(req.getParameter(OVERWRITE_PARAMETER)), "true".equals(req.getParameter(OVERWRITE_PROPERTIES_PARAMETER)), zone);
      } else {
        // If the file is a metadata file, clear the attributes of the file it describes
        if (file.isMetadataPSML()) {
          // A metadata file's path is its target's path with a leading "meta-inf/" or "META-INF/"
          // and a trailing ".psml" or ".PSML" removed. For example, "META-INF/docs/a.docx.psml"
          // maps to "docs/a.docx". The target's cached attributes are cleared so the new metadata
          // applies.
          File original = Files.descendantFile(zone.baseDirectory(),
              file.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
          if (original.exists() && original.isFile()) {
            FileAttributes.clear(original);
          }
        } else {
          // We need to check if there is a corresponding .psml file and inspect it for metadata
          file.checkMetadataFile(zone);
          file.inspect(zone);
        }
      }

      // Committing transaction
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      return;
    } catch (Exception ex) {
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      throw new ServletException(ex);
    } finally {
      db.close();
    }
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    xml.startObject("upload");
    xml.field("member", String.valueOf(authorid));
    xml.optionalField("uploadid", uploadid);
    xml.field("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));
    LoadingThread thread = null;
    // Conversation uploads with an xlinkid are never autoloaded, even when autoload is true. Their
    // saved files are echoed instead.
    if (autoload && xlinkid == null) {
      thread = UploadHandler.autoload(details, xml, req);
    }
    else
      file.print(xml);
    xml.endObject();
    xml.flush();
    res.getWriter().write(xml.toString());
    // Without an autoload thread the status stays 200. A failed load gives 409 when it hit
    // conflicts and 400 otherwise, and a load still running in the background gives 202.
    int statusId = 200;
    if (thread != null) {
      ProcessStage.Status status = thread.getCurrentStatus().getStatus();
      if (status == ProcessStage.Status.FAILED) {
        statusId = thread.hadConflicts() ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_BAD_REQUEST;
      } else if (!thread.isFinished()) statusId = 202;
      res.setStatus(statusId);
    }
    WebUtilities.logAccess(req, statusId, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
  }

  void handlePost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    // Validate parameters
    // [comes from url or multipart]: group, (folder or url if autoload)
    // [comes from multipart]: file, filename
    // [optional]: overwrite
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    boolean autoload = "true".equals(req.getParameter(AUTOLOAD_PARAMETER));
    String xlinkid = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String folder = req.getParameter(FOLDER_PARAMETER);
    String url = req.getParameter(URL_PARAMETER);
    String member = req.getParameter(MEMBER_PARAMETER);
    List<IncomingFile> files;
    Long authorid = null;
    RequestDetails details = null;
    String uploadID;
    // Open database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    // Everything else via database
    Transaction tr = new Transaction(db);
    try {
      // Start a transaction
      tr.begin();
      Permissions perm = new Permissions();

      // Parse the request
      Map<String, String> params = getParameters(req);
      // Parse the uploaded file
      if (!ServletFileUpload.isMultipartContent(req)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request must be Multipart");
        // This return leaves the transaction open, and only the database close in the finally
        // block ends it.
        return;
      }
      FileItemFactory factory = new DiskFileItemFactory();

      // Parse the incoming multipart request
      List<FileItem> items;
      try {
        items = UploadHandler.parseRequest(factory, req);
      } catch (FileUploadBase.SizeLimitExceededException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, lengthExceededMessage());
        // The multipart parser stopped part way through a body larger than the limit, so the rest
        // is drained before the 413 can reach the client.
        HttpRequests.consumeInputStream(req);
        return;
      }
      // The group can come from the URL, but a multipart "group" field takes precedence. The other
      // control fields below follow the same rule.
      String groupParam = req.getParameter(GROUP_PARAMETER);
      // iterate and look for group name
      for (FileItem item : items) {
        if (GROUP_PARAMETER.equals(item.getFieldName())) {
          groupParam = item.getString();
        }
        else if (AUTOLOAD_PARAMETER.equals(item.getFieldName())) {
          autoload = "true".equals(item.getString());
        } else if (XLINKID_PARAMETER.equals(item.getFieldName())) {
          xlinkid = item.getString();
        } else if (UPLOADID_PARAMETER.equals(item.getFieldName())) {
          uploadidParam = item.getString();
        } else if (FOLDER_PARAMETER.equals(item.getFieldName())) {
          folder = item.getString();
        } else if (URL_PARAMETER.equals(item.getFieldName())) {
          url = item.getString();
        } else if (MEMBER_PARAMETER.equals(item.getFieldName())) {
          member = item.getString();
        } else if (item.isFormField()) {
          // Put the parameter in the map
          params.put(item.getFieldName(), item.getString());
        }
      }

      // In this POST handler the group may be given by numeric ID or by name. The PUT handler
      // accepts only a name.
      String groupname = validateGroup(groupParam, db, res);
      if (groupname == null) {
        tr.abort();
        return;
      }
      // The group is known to exist here because validateGroup has just resolved it.
      Group group = DatabaseQuery.getGroupByName(db, groupname);
      groupId = group.getId();
      groupName = group.getName();
      // Compute url
      URL destination = null;
      if (autoload) {
        destination = computeDestination(group, url, folder, db, res);
        if (destination == null) {
          tr.abort();
          return;
        }
      }
      Member author = null;
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member");
          tr.abort();
          return;
        }
      }
      PermissionCheck check = uploadidParam == null && xlinkid != null? new ViewMembersCheck(group)
          : destination == null? new EditURICheck(group) : new EditURICheck(group, destination.toString());
      if (author != null)
        check = new ViewMemberCheck(author, check);

      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }
      if (author == null)
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      authorid = author.getId();
      uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      if (uploadID == null && (uploadidParam != null || xlinkid != null)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid uploadid or xlinkid");
        return;
      }
      if (autoload && uploadID == null) {
        uploadID = UploadHandler.generateUploadID();
      }
      LoadingZone zone = new LoadingZone(groupname, group.getOwnerDirectory(), author.getId(), uploadID);
      // Check the anti-csrf token
      if (!CSRF.validateAntiCSRFToken(req)) {
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        HttpRequests.consumeInputStream(req);
        return;
      }
      // Saves the files on disk
      try {
        // Multipart file fields are saved in the order they appear. The first one that fails
        // aborts the whole request, but files already saved before it stay on disk.
        files = UploadHandler.createFromMultipart(zone, items, params, TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null, MemberRule.isAdministrator(perm.getUserDetails().flags()));
      } catch (UploadException ex) {
        tr.abort();
        res.sendError(ex.httpCode(), ex.getMessage());
        return;
      }
      if (autoload) {
        details = new RequestDetails(author.getUsername(), author.getId(), perm.getAddEditXLinks(), destination, group.getId(), group.getName(), group.getOwnerDirectory(), TRUE.equals(params.get(OVERWRITE_PARAMETER)), TRUE.equals(params.get(OVERWRITE_PROPERTIES_PARAMETER)), zone);
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      return;
    } catch (Exception ex) {
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      throw new ServletException(ex);
    } finally {
      db.close();
    }
    // Return text
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");
    try (UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.XML)) {
      printer.startObject("upload");
      printer.field("member", String.valueOf(authorid));
      printer.optionalField("uploadid", uploadID);
      printer.field("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));
      LoadingThread thread = null;
      if (autoload && xlinkid == null) {
        thread = UploadHandler.autoload(details, printer, req);
      }
      else
        for (IncomingFile file : files) {
          file.print(printer);
        }
      printer.endObject();
      printer.flush();
      res.getWriter().write(printer.toString());
      int statusId = 200;
      if (thread != null) {
        ProcessStage.Status status = thread.getCurrentStatus().getStatus();
        if (status == ProcessStage.Status.FAILED) {
          statusId = thread.hadConflicts() ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_BAD_REQUEST;
        } else if (!thread.isFinished()) statusId = 202;
        res.setStatus(statusId);
      }
      WebUtilities.logAccess(req, statusId, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
    }
  }

  /**
   * @return true if the zone already holds the maximum number of attached files.
   */
  static boolean tooManyFiles(LoadingZone zone) {
    // The limit defaults to 20 files per zone when the "maxAttachmentNumber" setting is absent.
    // Reaching the limit, not exceeding it, is what blocks the next file.
    int max = GlobalSettings.getInt("maxAttachmentNumber", 20);
    return zone.getIncomingFiles().size() >= max;
  }

  /**
   * Compute the destination URL from the parameters passed in request.
   *
   * @param group    The group
   * @param url      The destination URL provided, null if not provided
   * @param folder   The destination folder, or null
   * @param db       the database
   * @param res      the http response
   *
   * @return the url or null if an error happened. In that case, the http response has been set to an error.
   */
  static URL computeDestination(Group group, @Nullable String url, @Nullable String folder, Database db, HttpServletResponse res)
    throws IOException, DatabaseException {
    // Use the URL if provided
    String resolved = url;
    // An explicit url takes priority over folder, and folder is ignored whenever url is given.
    if (resolved != null) {
      // decode url
      resolved = URLDecoder.decode(resolved, StandardCharsets.UTF_8);
      // Clean the path component of the URL
      int schemeend = resolved.indexOf("://");
      if (schemeend > 0) {
        int pathstart = resolved.indexOf('/', schemeend + 3);
        if (pathstart > 0) {
          String schemePart = resolved.substring(0, pathstart);
          String path = resolved.substring(pathstart);
          path = RuleUtils.replaceNonFolderCharsKeepSlashes(path);
          resolved = schemePart + path;
        }
      }
    } else { // Else compute it from the folder
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "There is no default Group URI in the group.");
        return null;
      }
      // Without a folder the destination is the root of the group's default URI. With one, the
      // decoded and sanitised folder is appended, for example "/docs/x".
      String folderpath = folder != null? "/" + folder : "";
      resolved = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folderpath, StandardCharsets.UTF_8));
    }
    // Remove ending slash
    if (resolved.endsWith("/"))
      resolved = resolved.substring(0, resolved.length() - 1);
    try {
      return URIRule.computeURL(resolved, db);
    } catch (MalformedURLException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination");
      return null;
    }
  }

  /**
   * Update the zone for autoload in the case PUT. If there is an error, it is written in the HTTP response and this returns false.
   */
  static boolean updateZoneForAutoload(LoadingZone zone, Map<String, String> parameters, HttpServletResponse res) throws IOException {
    // An empty zone is not an error. There is no file to apply the parameters to, so they are
    // ignored.
    if (zone.isEmpty()) return true;
    // autoload assumes there is only one file in the zone, so get that.
    IncomingFile file = zone.getIncomingFiles().iterator().next();
    // overwrite the metadata if provided in the autoload parameters
    String filedocid = parameters.get(DOCID_PARAMETER);
    if (filedocid != null && !filedocid.isEmpty()) {
      file.setDocumentid(filedocid);
    }
    String filetitle = parameters.get(TITLE_PARAMETER);
    if (filetitle != null && !filetitle.isEmpty()) {
      // Titles of up to 250 characters are accepted, and 251 or more is rejected.
      if (filetitle.length() > 250) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The title can not be more than 250 characters");
        return false;
      }
      file.setUsertitle(filetitle);
    }
    String filelabels = parameters.get(LABELS_PARAMETER);
    if (filelabels != null && !filelabels.isEmpty()) {
      if (!URIUtils.checkLabels(null, filelabels)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The labels are invalid");
        return false;
      }
      // Labels are comma separated, for example "a,b" becomes ["a", "b"]. They are validated as a
      // whole before being split.
      file.setLabels(Strings.split(filelabels, ','));
    }
    String filedescription = parameters.get(DESCRIPTION_PARAMETER);
    if (filedescription != null && !filedescription.isEmpty()) {
      file.setDescription(filedescription);
    }
    return true;
  }

  /**
   * Autoload the content of the loading zone into the directory and write the result of the attempt as XML to the printer.
   * <b>If the loading zone contains more than 1 file, this is done in a separate thread to avoid blocking the
   * client.</b>
   *
   * @param details       details about the destination and incoming files.
   * @param out           where to write the status update
   * @param req           The servlet request.
   */
  static LoadingThread autoload(RequestDetails details, UniversalPrinter out, HttpServletRequest req) {
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username(), details.contributor(), details.groupid(), details.groupname(), details.zone());
    // Because the loaded zone is removed afterwards, its files cannot be reloaded from the same
    // uploadid.
    thread.setRemoveLoadingZone(true); // we can remove the zone as we will no longer need it
    thread.setGroupowner(details.groupowner());
    thread.setDestination(details.url());
    // Without overwrite the load fails on an existing document rather than skipping it.
    thread.setOverwrite(details.overwrite() ? LoadingThread.OverwriteBehavior.OVERWRITE : LoadingThread.OverwriteBehavior.FAIL);
    thread.setOverwriteExistingProperties(details.overwriteProperties());
    thread.setMalwareScan(SecurityUtils.isMalwareScan(req));
    // Zero or one file is loaded synchronously on the request thread, so its final status is known
    // before the response is written.
    if (details.zone().getIncomingFiles().size() <= 1) {
      // Single file: load it immediately and don't create a manifest or separate thread.
      thread.setCreateManifest(false);
      thread.run();
      ProcessStage stage = thread.getCurrentStatus();
      out.field("status", stage.getStatus().toString().toLowerCase());
      String message = stage.getMessage();
      // Messages starting with '<' are treated as an XML fragment and copied as-is. Any other
      // message is escaped as text.
      if (message != null && message.startsWith("<"))  {
        // Fragment XML
        out.startObject("message");
        out.field("msg", message, OutputPrinter.FieldOption.XML_COPY);
        out.endObject();
      }
      else if (message != null) {
        // Regular string with < converted to &lt;
        out.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
      }
      if (!details.zone().getIncomingFiles().isEmpty()) {
        // Append the URI details
        Long createdUriID = details.zone().getIncomingFiles().iterator().next().getUriID();
        if (createdUriID != null)
          printURIXML(createdUriID, out);
      }
    } else {
      // More than one file. This is done in a separate thread to avoid blocking the client while the thread
      // loads. It is started here.
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      // Only the thread's initial state can be printed here. The caller reports 202 while it is
      // still running.
      thread.print(out);
    }
    return thread;
  }

  static String generateUploadID() {
    // Two calls in the same millisecond give the same ID.
    return MD5.hash("PS-UPLOAD"+System.currentTimeMillis());
  }

  static void printURIXML(Long id, UniversalPrinter out) {
    URI uri;
    String error;
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // No URI details can be printed without a database
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      uri = DatabaseQuery.getURIById(db, id);
      out.writeURI(uri);
      tr.commit();
      return; // success
    } catch (QueryFailedException e) {
      error = "Failed to load URI from database: "+e.getMessage();
    } catch (StartTransactionException ex) {
      error = "Failed to start transaction: "+ex.getMessage();
    } catch (CommitTransactionException ex) {
      error = "Failed to commit transaction: "+ex.getMessage();
    } finally {
      db.close();
    }
    // This point is reached only when a query, start or commit failed. The error is then reported
    // inside a "uri" element.
    out.startObject("uri");
    out.field("error", error);
    out.endObject();
  }

  static Map<String, String> getParameters(HttpServletRequest req) {
    // Only the first value of each parameter is kept.
    Map<String, String> params = new HashMap<>();
    Enumeration<String> paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String name = paramNames.nextElement();
      params.put(name, req.getParameter(name));
    }
    return params;
  }

  /**
   * Parses the HTTP POST from multipart and add the files to the loading zone.
   *
   * @param zone       the loading zone
   * @param items      the list of uploaded items
   * @param folders    any folder information specified in the multipart that matches a file
   * @param overwrite  whether to overwrite existing files in group
   * @param inComment  whether we load a comment
   * @param admin      True if user is an administrator
   *
   * @return list of file objects corresponding to each properly upload file
   *
   * @throws UploadException If there was an error uploading
   */
  static List<IncomingFile> createFromMultipart(LoadingZone zone, Collection<FileItem> items, Map<String, String> folders,
      boolean overwrite, boolean inComment, boolean admin) throws UploadException {
    List<IncomingFile> files = new ArrayList<>();

    for (FileItem item: items) {
      LOGGER.debug("parsing: {}", item.getFieldName());
      if (!item.isFormField()) {
        LOGGER.debug("found: {} [{}]", item.getName(), item.getContentType());
        // Process the file
        // NB: The posted filename may include the entire source path, keep only the last part
        String filename = item.getName().replace('\\', '/');
        int slash = filename.lastIndexOf('/');
        if (slash != -1)
          filename = filename.substring(slash + 1);
        // A file field named "file-N" takes its folder from a form field named "folder-N".
        String folder = folders.get(item.getFieldName().replace("file-", "folder-"));
        String location = "";
        // A folder of "/" adds no location, so such files go to the zone root. A folder already
        // ending in "/" is used as is.
        if (folder != null && !folder.isEmpty() && !ROOT_FOLDER.equals(folder))
          location = folder.endsWith(ROOT_FOLDER) ? folder : folder + ROOT_FOLDER;

        IncomingFile file = zone.newFile(location + filename);

        // Fail if the file exists and overwrite is false
        if (file.exists() && !overwrite)
          throw new UploadException(HttpServletResponse.SC_CONFLICT,
              "Destination file already exists and overwrite is set to false");

        // Prevent harmful extension
        if (file.getExtension() != null) {
          String extension = file.getExtension().toLowerCase();
          if (inComment && extension.equals("psml"))
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST,
                "PSML files can't be attached");
          if (inComment && RuleUtils.forbiddenAttachmentExtensions().contains(extension))
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST,
                "Files with extension ."+extension+" can't be attached as they may be harmful");
          if (!admin && RuleUtils.forbiddenUploadExtensions().contains(extension))
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST,
                "Files with extension ."+extension + " can only be uploaded by administrators as they may be harmful");
        }

        // Count loaded files if in conversation mode
        if (inComment)
          zone.loadExistingFiles();
        if (inComment && tooManyFiles(zone))
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST,
              "Maximum number of files has been reached");

        LOGGER.debug("destination: {}", file);

        // Save
        try (InputStream in = item.getInputStream()) {
          file.save(in);
        } catch (IOException ex) {
          throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Failed to save new file: " + ex.getMessage());
        }

        // Skip invalid or malicious ZIP files
        if ("zip".equalsIgnoreCase(file.getExtension()) && isInvalidZip(file.getFile())) {
          file.getFile().delete();
          // An invalid ZIP is skipped rather than failing the request, so it is left out of the
          // returned list while other files still load.
          continue;
        }

        try {
          // If the incoming file is a metadata file, clear the attributes of the file it describes
          if (file.isMetadataPSML()) {
            File original = Files.descendantFile(zone.baseDirectory(),
                file.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
            if (original.exists() && original.isFile()) {
              FileAttributes.clear(original);
            }
          } else {
            // See if there is a corresponding metadata file so we can clear any metadata attributes from the loaded file
            // that way we make sure the metadata file is the one that applied
            file.checkMetadataFile(zone);
            file.inspect(zone);
          }
          files.add(file);
        } catch (IOException ex) {
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }
      }
    }
    return files;
  }

  /**
   * Return the group name of the given name or id if it's valid. Otherwise send error in the response and return null.
   */
  static String validateGroup(String nameOrId, Database db, HttpServletResponse res) throws IOException, QueryFailedException {
    // Check group. This require a database connection to resolve the group that matches the id.
    boolean isId = nameOrId != null && Character.isDigit(nameOrId.charAt(0));
    Group group = nameOrId == null ? null
        : isId? DatabaseQuery.getGroupById(db, Long.valueOf(Long.parseLong(nameOrId)))
        : DatabaseQuery.getGroupByName(db, nameOrId);
    if (group == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter cannot be resolved as a group");
      return null;
    }
    return group.getName();
  }

  /**
   * Check that the necessary constraints and http headers are present for the PUT request.
   *
   * <p>This method will send an error as response if there is an issue.
   */
  static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // We need a Content-Length header
    if (req.getHeader("Content-Length") == null) {
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED,
          "HTTP header 'Content-Length' is required");
      return false;
    }
    // The content-length isn't too long
    long length = HttpRequests.getLongHeader(req, "Content-Length");
    long maxLength = getMaxUploadSize();
    // Only the declared length is checked here. The body itself is not limited by this check.
    if (length > maxLength) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
          lengthExceededMessage());
      // The body is drained after the 413 for the same reason: a client still sending a large
      // upload would otherwise see a reset instead of the error.
      HttpRequests.consumeInputStream(req);
      return false;
    }

    // A filename is specified
    if (req.getHeader(FILENAME_HEADER) == null && req.getParameter(FILENAME_PARAMETER) == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "File must be specified via HTTP header or parameter");
      return false;
    }
    // Check group parameter is specified
    if (req.getParameter(GROUP_PARAMETER) == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Parameter 'group' is required");
      return false;
    }
    return true;
  }

  /**
   * Parse the request.
   *
   * @param factory the file upload factory to use
   * @param req     the http servlet request with multipart
   *
   * @return a list of parsed items
   *
   * @throws FileUploadException The exception while uploading
   */
  static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    upload.setSizeMax(getMaxUploadSize());
    // The cap on the number of multipart parts bounds how many items one request can create.
    upload.setFileCountMax(10_000);
    return  upload.parseRequest(req);
  }

  /**
   * Check that the file is a valid zip, and if not, log the error.
   */
  static boolean isInvalidZip(File zipFile) {
    ZipChecker checker = new ZipChecker(zipFile);
    checker.check();
    if (checker.hasError()) {
      LOGGER.warn("Ignoring malicious/invalid ZIP file: {}", checker.getError());
      return true;
    }
    return false;
  }

  /**
   * @return The maximum file upload size or <code>100mb</code> in absence of a defined global setting. The the
   *         returned value is in bytes.
   */
  static long getMaxUploadSize() {
    return GlobalSettings.getLong("maxUploadSize", DEFAULT_MAX_UPLOAD_SIZE);
  }

  /**
   * @return A message indicating that the size of the request has been exceeded
   */
  static String lengthExceededMessage() {
    long maxLength = getMaxUploadSize();
    return "Content length exceeds " + prettySize(maxLength);
  }

  /**
   * @param size A number of bytes as a long.
   *
   * @return The pretty representation of that number in term of `bytes`, `KB`, or `MB`.
   */
  private static String prettySize(long size) {
    // Sizes use decimal units. For example, the default 100000000 bytes shows as "100.0MB" and
    // 1500 bytes as "1.5KB". A value of exactly 1000000 falls in the KB branch and shows as
    // "1000.0KB".
    if (size > 1_000_000L)
      return String.format("%.1f", (size / 1_000.0) / 1_000) + "MB";
    else if (size > 1_000L)
      return String.format("%.1f", size / 1_000.0) + "KB";
    else
      return size + " bytes";
  }

  /**
   * Holds what a deferred autoload needs after the database has been closed, so nothing here
   * depends on the request transaction.
   */
  static final class RequestDetails {
    private final String username;
    private final Long memberid;
    private final boolean contributor;
    private final String groupowner;
    private final Long groupid;
    private final String groupname;
    private final LoadingZone zone;
    private final boolean overwrite;
    private final boolean overwriteProperties;
    private final URL url;

    RequestDetails(String username, Long memberid, boolean contributor, URL url, Long groupid,
        String groupname, String groupowner, boolean overwrite, boolean overwriteProperties, LoadingZone zone) {
      this.contributor = contributor;
      this.url = url;
      this.groupid = groupid;
      this.groupname = groupname;
      this.groupowner = groupowner;
      this.overwrite = overwrite;
      this.overwriteProperties = overwriteProperties;
      this.username = username;
      this.memberid = memberid;
      this.zone = zone;
    }

    public LoadingZone zone() {
      return this.zone;
    }

    public URL url() {
      return this.url;
    }

    public Long groupid() {
      return this.groupid;
    }

    public String groupname() {
      return this.groupname;
    }

    public String groupowner() {
      return this.groupowner;
    }

    public String username() {
      return this.username;
    }

    public Long memberid() {
      return this.memberid;
    }

    public boolean contributor() {
      return this.contributor;
    }

    public boolean overwrite() {
      return this.overwrite;
    }

    public boolean overwriteProperties() {
      return this.overwriteProperties;
    }
  }

}
