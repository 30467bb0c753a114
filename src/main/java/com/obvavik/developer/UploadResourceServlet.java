/*
 * Accepts file uploads into the web application folder through PUT, which takes one raw body, and
 * POST, which takes multipart parts or a raw body named by the X-File-Name header. Each request
 * gets its own database and transaction, checks developer or project permissions and the anti-CSRF
 * token, resolves a destination below the webapp folder, writes the bytes, records a backup
 * through TemplateHistory and answers with XML describing what was written. The webapp folder is
 * the only instance state: init or the package constructor sets it, and destroy clears it. The
 * transaction is committed only after the response XML has been printed.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that handles the creation/update of resources.
 *
 * <p>Files can be sent as multipart or as the request content with the file name
 * specified in the <code>X-File-Name</code> header, with the following parameters:
 * <ul>
 * <li><code>location</code> This the location where the file must be uploaded;</li>
 * <li><code>overwrite</code> This must be 'true' if you want to overwrite the existing file</li>
 * </ul>
 *
 * <p>The response is an XML document that itemises the details of the uploaded resources.
 *
 * <p>Errors are returned using the container's error pages.
 *
 */
public final class UploadResourceServlet extends HttpServlet {

  /**
   * As per interface requirement.
   */
  private static final long serialVersionUID = -6517647547309137220L;

  /**
   * 'Uploaded' attribute.
   */
  private static final UniversalPrinter.FileFields UPLOADED_ATTRIBUTE = (out, f, mark) -> {
    // When UniversalPrinter writes a file entry, this adds status "uploaded", but only if the file
    // exists on disk at that moment.
    if (f.exists()) {
      out.field("status", "uploaded");
    }
  };

  /**
   * Logger for this servlet
   */
  private static final Logger LOGGER =  LoggerFactory.getLogger(UploadResourceServlet.class);

  /**
   * Context
   */
  private File webapp;

  /** As the container makes it; {@link #init(ServletConfig)} sets the folder. */
  public UploadResourceServlet() {
  }

  /** For {@link UploadResourceHandler}: uploads under the given web application folder. */
  UploadResourceServlet(File webapp) {
    this.webapp = webapp;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A null config leaves webapp as it was, so a folder set through the package constructor is
    // kept. Otherwise the real path of the context root becomes the base for every destination and
    // backup.
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // The start time feeds the duration in every logAccess call. groupId and groupName stay null
    // unless a group parameter resolves.
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;

    // The encoding has to be set before the first getParameter call, otherwise parameters such as
    // location would be decoded with the container default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    Database db = WebRequest.getDatabase(res);
    // This return sits outside the try, so there is no transaction to abort and no database to
    // close.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {

      tr.begin();

      // check permissions
      Permissions perm = new Permissions();
      // Every PUT requires DevelopCheck, even with a group parameter; unlike POST there is no
      // project-manager path.
      if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }

      // Anti-CSRF security
      if (!CSRF.validateAntiCSRFToken(req)) {
        // 419 is not a standard HTTP status; it is sent here with a message when the token is
        // missing or wrong.
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }

      // check the pre-condition
      boolean ok = checkPutPreconditions(req, res);
      // checkPutPreconditions has already sent the error response (411, 413, 412 or 400), so the
      // method only returns.
      if (!ok) return;

      // destination
      File destination = null;
      Template kit = null;
      // With a group, the file goes into the dropbox folder of the group's template and the
      // location parameter is ignored.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }

        groupId = group.getId();
        groupName = group.getName();

        String template = GroupRule.getTemplate(group);
        // check for null (owner id = NULL)
        if (template == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group cannot be customised (owner is null)");
          tr.abort();
          return;
        }
        kit = new Template(template);
        // the file goes into the dropbox of the template
        File dropbox = Files.descendantFile(this.webapp, DeveloperZone.DROPBOX.folder(kit));
        dropbox.mkdirs();
        // FilenameUtils.getName keeps only the last path segment of the header value, which has
        // already passed the precondition pattern.
        destination = Files.descendantFile(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
      } else {
        // The preconditions guarantee a non-null location in this branch, because group is absent.
        // A "/" is appended before the template lookup, so "/x/y" is looked up as "/x/y/".
        String location = req.getParameter("location");
        kit = TemplateFactory.forLocation(location+"/");
        LOGGER.debug("Using location: {}", location);
        // allowEditing is called with a null project. A refusal gives 403 before any file is
        // touched.
        boolean allow =  DevUtils.allowEditing(db, location, null);
        if (!allow) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
        // toFile throws IOException for a location containing ".." or a name that fails the
        // pattern, and that exception leaves doPut as thrown.
        destination = toFile(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));

        if (destination == null) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
      }

      // Will overwrite?
      if (destination.exists() && !"true".equals(req.getParameter("overwrite"))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }

      // Create folders
      destination.getParentFile().mkdirs();
      if (!destination.getParentFile().exists()) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create destination folder");
        return;
      }

      LOGGER.debug("destination: {}", destination);

      // copy the uploaded file to the destination
      try (InputStream in = req.getInputStream();
          OutputStream out = FileUtils.openOutputStream(destination)) {

        IOUtils.copy(in, out);

      }

      // backups
      TemplateHistory history = new TemplateHistory(kit, this.webapp);
      history.backup("/"+Files.path(this.webapp, destination));

      // The XML is written to the response before the commit, so the transaction is still open
      // while the body is sent.
      printXML(res, destination);
      tr.commit();

      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);

    } catch (StartTransactionException ex) {
      // A StartTransactionException is reported through an error page and logged as 500 rather
      // than rethrown. A DatabaseException aborts the transaction and is rethrown wrapped in a
      // ServletException.
      WebRequest.sendError(req, res, ex, getServletConfig());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
    } catch (DatabaseException ex) {
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
      throw new ServletException(ex);
    } finally {
      // Runs on every exit after the transaction object was made, including the early returns
      // above.
      db.close();
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    // Logging uses ADMINISTRATOR unless a group parameter resolves, which switches it to
    // PROJECT_MANAGER.
    AccessEvent.Permission accessPermission = AccessEvent.Permission.ADMINISTRATOR;

    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {

      tr.begin();
      Group project = null;

      // Check permission
      Permissions perm = new Permissions();
      // With a group, permission is ConfigureProjectCheck on that group instead of DevelopCheck.
      // project becomes the group itself when it is a project, or else its template project. It is
      // then passed to allowEditing and, when non-null, limits uploads to the names managerCanEdit
      // accepts.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }
        groupId = group.getId();
        groupName = group.getName();
        accessPermission = AccessEvent.Permission.PROJECT_MANAGER;

        project = GroupRule.isProject(group)? group : GroupRule.getTemplateProject(db, group);

        if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
          tr.abort();
          return;
        }
      } else if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      // Anti-CSRF security
      if (!CSRF.validateAntiCSRFToken(req)) {
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }

      // A multipart body goes through Commons FileUpload; otherwise the raw body is used only when
      // X-File-Name is present. With neither, uploaded stays empty, an empty
      // upload-resource-servlet element is returned, and the request still commits and logs 200.
      boolean isMultipart = ServletFileUpload.isMultipartContent(req);
      Collection<UploadedResource> uploaded = new ArrayList<>();
      if (isMultipart) {
        // we're going to use Apache Common File Upload to parse the multipart

        uploaded.addAll(getFromMultipart(db, req, res, project));
      } else if (req.getHeader(FILENAME_HEADER) != null) {
        uploaded.addAll(getFromRequestContent(db, req, res, project));
      }

      printXML(res, uploaded);
      tr.commit();

      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, accessPermission, groupId, groupName);

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);

    } catch (FileUploadBase.SizeLimitExceededException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds " + GlobalSettings.getLong("maxUploadSize", 100000000L));

      // consume the rest of the request
      try (InputStream in = req.getInputStream()) {
        in.transferTo(OutputStream.nullOutputStream());
      }

      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload-resource", start, accessPermission, groupId, groupName);
    } catch (Exception ex) {
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);
      throw new ServletException(ex);
    } finally {
      db.close();
    }
  }

  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Parses every part first and reads location and overwrite from form fields, then writes each
   * file part whose field name ends in "-N" under that location. Entries are keyed by N, so
   * "file-1" and a form field "name-1" share one UploadedResource. A refusal sets 403 or sends 409
   * and returns an empty collection.
   */
  private Collection<UploadedResource> getFromMultipart(Database db, HttpServletRequest req, HttpServletResponse res, Group project) throws QueryFailedException, IOException, FileUploadException {
    FileItemFactory factory = new DiskFileItemFactory();

    Map<Integer, UploadedResource> uploaded = new HashMap<>();

    // Create a new file upload handler
    List<FileItem> items = parseRequest(factory, req);

    // Look for location
    String location = "/";
    // Defaults: location "/" (the webapp root) and no overwrite. If a field repeats, the last one
    // wins because the loop keeps assigning.
    boolean overwrite = false;
    for (FileItem item : items) {
      String name = item.getFieldName();
      if ("location".equals(name)) {
        location = item.getString();
      } else if ("overwrite".equals(name)) {
        overwrite = "true".equals(item.getString());
      }
    }

    boolean allow = DevUtils.allowEditing(db, location, project);
    if (!allow) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);

    } else {
      for (FileItem item : items) {
        LOGGER.debug("parsing: {}", item.getFieldName());
        String fieldName = item.getFieldName();
        // For "file-12" the last dash is at index 4 and the suffix "12" matches \d+, so the index
        // is 12. "file" and "file-x" are skipped.
        int dash = fieldName.lastIndexOf('-');
        // checking for FILE-X
        if (dash >= 0 && fieldName.substring(dash+1).matches("\\d+")) {

          Integer i = Integer.parseInt(fieldName.substring(dash+1));

          // check if we have that file already
          UploadedResource ur = uploaded.get(i);
          if (ur == null) {
            ur = new UploadedResource();
            // The request-wide overwrite flag is copied into each new entry, and toXML reports it.
            ur.setOverwrite(overwrite);
            uploaded.put(i, ur);
          }

          // Process the input stream
          if (!item.isFormField()) {
            LOGGER.debug("found: {}({}) [{}]", item.getName(), FilenameUtils.getName(item.getName()), item.getContentType());
            // check that the filename is valid
            String filename = FilenameUtils.getName(item.getName());
            // Project managers may upload only the one name managerCanEdit accepts. Any other file
            // part ends the request with 403 and an empty result.
            if (project != null && !managerCanEdit(filename)) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              return Collections.emptyList();
            }

            // location already checked.
            File target = toFile(location, filename);

            // already exists and overwrite = false
            if (target.exists()) {
              // With overwrite set, the existing target is deleted before writing. A failed delete
              // throws, and doPost turns that into a ServletException.
              if (!ur.overwrite) {
                res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
                return Collections.emptyList();
              } else
                // try deleting it first
                if (!target.delete()) throw new IOException("Unable to delete existing file.");
            }

            target.getParentFile().mkdirs();
            if (!target.getParentFile().exists()) throw new IOException("Failed to create destination folder");

            // The Resource is attached before writing. item.write may throw any Exception, which
            // is wrapped as an IOException.
            Resource rc = new Resource(target, true);
            ur.setResource(rc);
            try {
              item.write(target);
            } catch (Exception ex) {
              throw new IOException("Unable to write uploaded resource", ex);
            }
            
            // backups
            TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+"/"), this.webapp);
            history.backup("/"+Files.path(this.webapp, target));

          }
        }
      }
    }

    // The values come from a HashMap, so their order in the XML is not guaranteed to follow the
    // order of the parts.
    return uploaded.values();
  }

  /**
   * Raw-body POST: location and overwrite come from request parameters and the name comes from
   * X-File-Name, used without FilenameUtils.getName. toFile therefore refuses any name with "/" or
   * "\" after the first character.
   */
  private Collection<UploadedResource> getFromRequestContent(Database db, HttpServletRequest req, HttpServletResponse res, Group project) throws QueryFailedException, IOException {
    String loc = req.getParameter("location");
    LOGGER.debug("location: {}", loc);

    boolean allow =  DevUtils.allowEditing(db, loc, project);
    if (!allow) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();

    } else {
      // Process the input stream
      String name = req.getHeader(FILENAME_HEADER);
      LOGGER.debug("found: {}({})", name, FilenameUtils.getName(name));

      // check that the filename is valid
      if (project != null && !managerCanEdit(name)) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return Collections.emptyList();
      }

      File target = toFile(loc, name);
      // overwrite must be exactly "true".
      boolean overwrite = "true".equals(req.getParameter("overwrite"));

      // Check destination location
      if (target.exists() && !overwrite) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        return Collections.emptyList();
      }

      target.getParentFile().mkdirs();
      if (!target.getParentFile().exists()) throw new IOException("Failed to create destination folder");

      Resource rc = new Resource(target, true);
      UploadedResource ur = new UploadedResource(rc);
      // Unlike the multipart path, an existing file is not deleted first; openOutputStream
      // truncates it.
      try (FileOutputStream out = FileUtils.openOutputStream(target)) {
        IOUtils.copy(req.getInputStream(), out);
      } catch (IOException ex) {
        throw new IOException("Unable to write uploaded resource", ex);
      }

      // backups
      TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(loc+"/"), this.webapp);
      history.backup("/"+Files.path(this.webapp, target));

      return Collections.singletonList(ur);
    }
  }

  /**
   * Each failed check sends its error and returns false, in this order: 411 without
   * Content-Length, 413 above maxUploadSize with the body consumed, 412 for a missing or invalid
   * X-File-Name, and 400 when both location and group are absent. For example, a Content-Length of
   * 150000000 against the default 100000000 gives 413.
   */
  private static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // check the content-length
    if (req.getHeader("Content-Length") == null) {
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }

    // check the length of PUT payload (otherwise return 413)
    long length = HttpRequests.getLongHeader(req, "Content-Length");
    long maxLength = GlobalSettings.getLong("maxUploadSize", 100000000L);
    if (length > maxLength) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds " + maxLength);
      // consume input stream
      HttpRequests.consumeInputStream(req);
      return false;
    }

    // make sure the file name is specified and matches the pattern
    String name = req.getHeader(FILENAME_HEADER);
    if (req.getHeader(FILENAME_HEADER) == null) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is required");
      return false;
    } else if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
       res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is invalid");
       return false;
    }

    // check the location
    if (req.getParameter("location") == null && req.getParameter("group") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "HTTP parameter 'location' or 'group'  is required");
      return false;
    }

    return true;
  }

  /**
   * Writes an upload-resource-servlet root with one uploaded-resource child per entry. The writer
   * is flushed but not closed.
   */
  private static void printXML(HttpServletResponse res, Collection<UploadedResource> uploaded) throws IOException {
    res.setContentType("application/xml");
    PrintWriter out = res.getWriter();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

      xml.openElement("upload-resource-servlet", true);
      for (UploadedResource ur : uploaded) {
        ur.toXML(xml);
      }
      xml.closeElement();

      xml.flush();
      out.print(xml);

    } finally {
      out.flush();
    }
  }

  /**
   * Single-file response for PUT. The context path folder is passed to writeFile next to the file,
   * and UPLOADED_ATTRIBUTE adds the status field.
   */
  private void printXML(HttpServletResponse res, File file) throws IOException {
    res.setContentType("application/xml");
    try (PrintWriter out = res.getWriter();
        UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
      p.writeFile(file, new File(Settings.getContextPath()), 0, true, UPLOADED_ATTRIBUTE);
      p.flush();
      out.print(p);
    }
  }

  private File toFile(String location, String name) throws IOException {
    // Any ".." anywhere in location is refused, even inside a segment such as "a..b".
    if (location == null || location.contains(".."))
      throw new IOException("Invalid location");

    // The name has to match the same pattern as the PUT precondition. The location and name are
    // then joined and resolved below webapp.
    if (name != null && name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+"))
      return Files.descendantFile(this.webapp, location+File.separator+name);
    else
      throw new IOException("Invalid filename");
  }

  private static final String FILENAME_HEADER = "X-File-Name";

  /**
   * Limits the whole request to maxUploadSize and to at most 10000 items. Exceeding the size makes
   * parseRequest throw SizeLimitExceededException, which doPost maps to 413.
   */
  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Set the size max from the settings
     upload.setSizeMax(GlobalSettings.getLong("maxUploadSize", 100000000L));

    // Set the file count max to be 10'000
    upload.setFileCountMax(10000);

    return upload.parseRequest(req);
  }

  /**
   * A manager can only edit a couple of files
   */
  private boolean managerCanEdit(String filename) {
    // An exact, case-sensitive match, so only "word-export-template.docx" is accepted.
    return "word-export-template.docx".equals(filename);
  }

  /**
   * An uploaded resource.
   *
   */
  private static final class UploadedResource implements XMLWritable {
    /**
     * The resource uploaded
     */
    private Resource _resource;
    /**
     * Whether this resource is overwriting an existing one
     */
    private boolean overwrite;

    /**
     * Default constructor
     */
    public UploadedResource() {}

    /**
     * Constructor with resource set.
     */
    public UploadedResource(Resource resource) {
      this._resource = resource;
    }

    /**
     * _resource must already be set, since its toXML is called. overwrite is written as the string
     * "true" or "false".
     */
    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("uploaded-resource");
      xml.attribute("overwrite", this.overwrite? "true" : "false");
      this._resource.toXML(xml);
      xml.closeElement();
    }

    /**
     * Sets the resource overwritten
     * @param overwrite <code>true</code> if the resource is overwriting an existing one; <code>false</code> otherwise.
     */
    public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
    }

    /**
     * Sets the resource
     */
    public void setResource(Resource resource) {
      this._resource = resource;
    }
  }
}
