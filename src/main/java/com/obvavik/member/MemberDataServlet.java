package com.obvavik.member;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Serves data belonging to authenticated members (or anyone in the case of public data).
 */
@Output(types = { OutputType.XML, OutputType.JSON, OutputType.IMAGE })
@PublicAPI(PublicAPI.Support.UNSUPPORTED)
public final class MemberDataServlet extends HttpServlet {

  /**
   * For logging output.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDataServlet.class);

  /**
   * For serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Pattern for servlet path.
   */
  private static final Pattern PATH_PATTERN = Pattern.compile("^/(\\d{1,19})/data/(.*)$");

  /**
   * Pattern for filenames.
   *
   * Valid filenames are `[name].[ext]` where the name consists of letters, numbers, `-`, and `_`.
   *   - "latest-data.json" matches; group 1 = "latest-data", group 2 = "json"
   *   - "latest-data..json" fails to match
   *   - "latest-data.foo/.json" fails to match
   */
  private static final Pattern FILENAME_PATTERN = Pattern.compile("^([a-z0-9\\-_]+)\\.([a-z0-9]+)$");

  /**
   * Pattern for valid text media types. Matches `application/<generic-name>(+xml|+json)`.
   */
  private static final Pattern VALID_TEXT_MEDIA_TYPE = Pattern.compile("^application/(.*\\+)?(xml|json)$");

  /**
   * Width and height given to the thumbnail generator for images.
   */
  private static final int THUMBNAIL_SIDE_SIZE = 512;

  /**
   * Maximum length of text data that we will save.
   */
  private static final int MAX_TEXT_LENGTH = 100000;

  /**
   * Maximum length of image data (currently 10MB).
   */
  private static final int MAX_IMAGE_LENGTH = 10000000;

  /**
   * Maximum number of member data allowed per member.
   */
  private static final int MAX_DATA_ALLOWED = 16;

  @Override
  public String getServletInfo() {
    return "Handles member personal data.";
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    process(req, res);
  }

  @Override
  public void doPut(final HttpServletRequest req, final HttpServletResponse res) throws IOException {
    process(req, res);
  }

  @Override
  public void doDelete(final HttpServletRequest req, final HttpServletResponse res) throws IOException {
    process(req, res);
  }

  // Shared handler for GET, PUT and DELETE. Checks run in a fixed order: path syntax, then CSRF
  // token, then member lookup and permission, then method-specific work. Each check sends its own
  // error response and returns, so nothing after it may write to the response.
  private void process(final HttpServletRequest req, final HttpServletResponse res) throws IOException {
    long start = System.currentTimeMillis();

    // First things first, avoid bugs caused by character encoding errors
    if (req.getCharacterEncoding() == null) {
      // Must happen before any parameter or body is read, or the container may already have
      // decoded them with its default charset.
      req.setCharacterEncoding("UTF-8");
    }

    // Process request
    MemberDataRequest request = toRequest(req, res);
    if (request == null) {
      // Bad request
      return;
    }

    // Check CSRF token
    if (!CSRF.validateAntiCSRFToken(req)) {
      // 419 is not a standard HTTP status; clients must treat it as a CSRF failure rather than an
      // auth failure.
      res.sendError(419, "Missing correct CSRF token");
      return;
    }

    // Find member
    try {
      Database db = Database.open();
      Transaction tr = new Transaction(db);

      // Find member: handles authorisation and errors
      Member member = request.getMember(req, res, db);
      if (member == null) return;

      // Find XLink: there should only be one per member, but if there is more, delete
      List<XLink> memberDatas = DatabaseQuery.getXLinkMemberDataByTypeList(db, member.getId(), request.name);
      // Only the first XLink of this name is used; any extras are removed below, outside the
      // transaction that begins later.
      XLink memberData = memberDatas.size() > 0 ? memberDatas.get(0) : null;
      if (memberDatas.size() > 1) {
        // Delete all but first XLink
        for (int i = 1; i < memberDatas.size(); i++) {
          XLink xl = memberDatas.get(i);
          for (Content c : xl.getContentsCol()) {
            c.delete(db);
            // Assigning null only clears the loop variable; the content is already deleted by the
            // line above.
            c = null;
          }
          xl.delete(db);
        }
      }

      String method = req.getMethod();
      if ("GET".equals(method)) {
        if (memberData == null) {
          WebRequest.sendError(req, res, 404, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }
        output(memberData, req, res);

      } else if ("PUT".equals(method)) {
        String mediatype = request.getMediaType(req);
        String title = req.getParameter("title");

        // Validate
        if (!isSupportedMediatype(mediatype)) {
          WebRequest.sendError(req, res, 415, MemberErrorID.MEMBER_DATA_UNSUPPORTED_MEDIA_TYPE);
          return;
        }

        // Precondition
        if (!checkPreconditions(req, memberData)) {
          WebRequest.sendError(req, res, 412, MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        // Start transaction
        tr.begin();

        // If new XLink, need to insert Content too. Otherwise, need to update Content.
        if (memberData == null) {

          // Check number of existing member data for user
          Long currentCount = DatabaseQuery.getXLinkMemberDataCount(db, member.getId());
          // The quota counts existing data of every name for this member, so with 16 stored a new
          // name is refused while updating an existing one still works.
          if (currentCount >= MAX_DATA_ALLOWED) {
            WebRequest.sendError(req, res, 400, MemberErrorID.MEMBER_DATA_QUOTA_REACHED);
            // The transaction has begun at this point, so it is aborted before returning.
            tr.abort();
            return;
          }

          memberData = XLink.create(db);
          memberData.setDate(new Date());
          memberData.setAccepted(Boolean.TRUE);
          memberData.setModeratorOnly(Boolean.FALSE);
          memberData.setContentRole("member-data");
          memberData.setMember(member);
          memberData.setType(request.name);
          if (title != null) {
            memberData.setContentTitle(title);
          }

          Content data = Content.create(db);
          // On false, the error response has already been sent, so only the transaction needs
          // undoing.
          if (!setContentData(data, mediatype, req, res, request.extension)) { // Sets data or error response
            tr.abort();
            return;
          }

          memberData.addContents(data);
          data.insert(db);
          // The inserted instance is what is returned, so it replaces the local reference used for
          // output.
          memberData = memberData.insert(db);

        } else {

          memberData.setModifiedDate(new Date());

          Collection<Content> contents = memberData.getContentsCol();
          if (contents.isEmpty()) {
            Content data = Content.create(db);
            if (!setContentData(data, mediatype, req, res, request.extension)) { // Sets data or error response
              tr.abort();
              return;
            }

            data.insert(db);
            memberData.addContents(data);

          } else {

            // Only the first content is ever written or read back; output uses the same first
            // element.
            Content content = contents.iterator().next();
            if (!setContentData(content, mediatype, req, res, request.extension)) { // Sets data or error response
              tr.abort();
              return;
            }

          }
        }

        if (request.isPublicProfile()) {
          // The cache is cleared before commit, so a concurrent read could refill it with the old
          // picture.
          ProfilePictureServlet.clearCache(member.getId());
        }

        // Commit
        tr.commit();

        // Output result
        output(memberData, req, res);

      } else if ("DELETE".equals(method)) {
        // Found member data
        if (memberData == null) {
          WebRequest.sendError(req, res, 404, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }

        // Precondition
        if (!checkPreconditions(req, memberData)) {
          WebRequest.sendError(req, res, 412, MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        // Start transaction
        tr.begin();

        // Delete data
        memberData.delete(db);

        if (request.isPublicProfile()) {
          ProfilePictureServlet.clearCache(member.getId());
        }

        // Commit and return
        tr.commit();
        // The access log below still records 200 even though 204 was sent.
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }

      WebUtilities.logAccess(req, 200, "member-data", start, AccessEvent.Permission.MEMBER);

    } catch (DatabaseException ex) {
      LOGGER.error("Unable to query DB for data member XLink", ex);
      WebRequest.sendError(req, res, 502, FrameworkErrorID.DATABASE_ERROR);
      WebUtilities.logAccess(req, 502, "member-data", start, AccessEvent.Permission.MEMBER);
    }
  }

  /**
   * @return true if preconditions are met, false otherwise
   */
  private boolean checkPreconditions(final HttpServletRequest req, final XLink memberData) {
    // Only the first conditional header present is evaluated, in the order If-Match,
    // If-None-Match, If-Unmodified-Since; later ones are ignored. Only the first "W/" is stripped,
    // so a weak tag compares equal to the strong tag we send.
    String ifMatch = req.getHeader("If-Match");
    if (ifMatch != null)
      return checkIfMatch(ifMatch.replaceFirst("W/", ""), memberData);

    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null)
      return checkIfNoneMatch(ifNoneMatch.replaceFirst("W/", ""), memberData);

    long ifUnmodifiedSince = req.getDateHeader("If-Unmodified-Since");
    // getDateHeader returns -1 when the header is absent, so any real date after the epoch passes
    // this test.
    if (ifUnmodifiedSince > 0L)
      return checkIfUnmodifiedSince(ifUnmodifiedSince, memberData);

    return true;
  }

  private boolean checkIfMatch(final String ifMatch, final XLink memberData) {
    // "*" succeeds only when data exists, so a PUT with If-Match "*" will update but never create.
    if ("*".equals(ifMatch))
      return memberData != null;

    String etag = etag(memberData);
    return ifMatch.equals(etag);
  }

  private boolean checkIfNoneMatch(final String ifNoneMatch, final XLink memberData) {
    // "*" succeeds only when nothing exists, so a PUT with If-None-Match "*" will create but never
    // overwrite.
    if ("*".equals(ifNoneMatch))
      return memberData == null;

    String etag = etag(memberData);
    return !ifNoneMatch.equals(etag);
  }

  private boolean checkIfUnmodifiedSince(final long unmodifiedSince, final XLink memberData) {
    // HTTP dates carry whole seconds, so the stored time is rounded down before comparing; e.g.
    // 12:00:05.900 becomes 12:00:05.000 and equals a header of 12:00:05.
    long lastModified = memberData != null ? roundTime(lastModified(memberData)) : 0L;
    return unmodifiedSince >= lastModified;
  }

  private static long lastModified(final XLink memberData) {
    Date date = memberData.getModifiedDate();
    // Data never modified falls back to its creation date, which is assumed to be non-null.
    if (date == null) date = memberData.getDate();
    return date.getTime();
  }

  private static String etag(final XLink memberData) {
    if (memberData == null) return null;
    // The long ID is added to 47 before string concatenation, so ID 3 contributes "50". The tag
    // changes whenever the name or the last-modified time changes.
    String etag = MD5.hash(memberData.getId().longValue() + 47 + memberData.getType() + "/" + lastModified(memberData));
    // MD5 hash is 32 characters. That's longer than we need
    return "\"" + etag.substring(0, 8) + "\"";
  }

  /**
   * Represents the request parameter of the {@link MemberDataServlet}.
   */
  private static class MemberDataRequest {

    public final Long memberId;
    public final String name;
    public final String extension;

    MemberDataRequest(Long memberId, String name, String extension) {
      this.memberId = memberId;
      this.name = name;
      this.extension = extension;
    }

    /**
     * Public profile pictures are cached by ProfilePictureServlet, so writes and deletes to this
     * name must clear that cache.
     */
    boolean isPublicProfile() {
      return "public-picture".equals(this.name);
    }

    /**
     * Find the member in the db matching the ID of the request.
     *
     * <p>Sends an appropriate error and returns null if member could not be retrieved.
     * Check the status code of the response if null is returned.
     *
     * @return retrieved member or null
     */
    Member getMember(HttpServletRequest req, HttpServletResponse res, Database db) {
      try {
        Member m = DatabaseQuery.getMemberById(db, this.memberId);
        if (m != null) {
          Permissions perm = new Permissions();

          // GET requests for public data names don't require authentication.
          boolean isPublicRead = MemberDataServlet.isPublic(this.name) && "GET".equals(req.getMethod());

          PermissionCheck check = isPublicRead ? new NoCheck() : new ViewMemberCheck(m);
          if (PermissionManager.check(req, db, perm, check)) return m;

          // Permission denied: return more specific error code
          if (perm.isLoggedIn()) WebRequest.sendError(req, res, 403, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
          else WebRequest.sendError(req, res, 401, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");

        } else {
          WebRequest.sendError(req, res, 404, MemberErrorID.MEMBER_NOT_FOUND);
        }

      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to find member with ID {}", this.memberId, ex);
        WebRequest.sendError(req, res, 502, FrameworkErrorID.DATABASE_ERROR);
      }

      return null;
    }

    /**
     * @return A mediatype representing this request.
     */
    String getMediaType(HttpServletRequest req) {
      // The Content-Type header wins over the extension; the extension is used only when no header
      // is sent.
      String mediatype = req.getContentType();

      // Remove charset info, etc.
      if (mediatype != null && mediatype.indexOf(';') >= 0) {
        mediatype = mediatype.substring(0, mediatype.indexOf(';')).trim();
      }

      if (mediatype == null) {
        mediatype = Medias.getMediaType(this.extension);
      }

      // "text/xml" is stored as "application/xml"
      if ("text/xml".equals(mediatype)) {
        return "application/xml";
      }

      return mediatype;
    }
  }


  private static MemberDataRequest toRequest(HttpServletRequest req, HttpServletResponse res) {

    String pathInfo = req.getPathInfo();
    if (pathInfo == null) pathInfo = "";

    final Matcher matcher = PATH_PATTERN.matcher(pathInfo);
    if (!matcher.matches()) {
      WebRequest.sendError(req, res, 404, FrameworkErrorID.SERVICE_NOT_FOUND);
      return null;
    }

    // The pattern allows up to 19 digits, which can exceed Long.MAX_VALUE, for example
    // 9999999999999999999. Such a value throws NumberFormatException instead of producing a 404.
    Long memberId = Long.parseLong(matcher.group(1));

    String filename = matcher.group(2);
    // Only lowercase is accepted, so "Data.JSON" gets a 404.
    Matcher fileMatcher = FILENAME_PATTERN.matcher(filename);
    if (!fileMatcher.matches()) {
      WebRequest.sendError(req, res, 404, MemberErrorID.INVALID_MEMBER_DATA_PATH);
      return null;
    }

    String name = fileMatcher.group(1);
    String extension = fileMatcher.group(2);

    // Names must be shorter than 250 characters
    if (name.length() >= 250) {
      WebRequest.sendError(req, res, 414, MemberErrorID.MEMBER_DATA_TOO_LONG);
      return null;
    }

    return new MemberDataRequest(memberId, name, extension);
  }

  /**
   * Sends the contents of a data member and sets appropriate response headers.
   */
  private static void output(XLink memberData, HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (memberData == null) return;

    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty()) return;

    Content content = contents.iterator().next();
    String mediatype = content.getType();

    byte[] data = null;

    if (isSupportedTextMediatype(mediatype)) {
      // Text is sent back UTF-8 encoded whatever charset was used when it was stored.
      mediatype = mediatype + "; charset=utf-8";
      data = content.getData().getBytes(StandardCharsets.UTF_8);

    } else if (isSupportedImageMediatype(mediatype)) {
      data = content.getBinaryData();

    }

    if (data != null) {
      String etag = etag(memberData);
      boolean isPublic = isPublic(memberData.getType());
      long lastModified = lastModified(memberData);
      boolean includeContent = true;

      // Check If-None-Match
      String match = req.getHeader("If-None-Match");
      if (match != null) {
        // This is an exact string comparison with the quoted tag, so weak or multi-value
        // If-None-Match headers never produce 304.
        if (etag.equals(match)) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }

      } else {
        // If no If-None-Match, check If-Modified-Since.
        long modifiedSince = req.getDateHeader("If-Modified-Since");
        // The one-second allowance covers the millisecond part that the second-precision HTTP date
        // drops.
        if (modifiedSince != -1L && lastModified <= modifiedSince + 1000L) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }
      }

      // Set headers
      res.setHeader("Cache-Control", isPublic ? "public, max-age=0" : "private, max-age=0");
      res.setDateHeader("Last-Modified", lastModified);
      res.setHeader("ETag", etag);
      res.setContentType(mediatype);

      // Output if needed
      if (includeContent) {
        res.getOutputStream().write(data);
      }
    }
  }

  private static boolean setContentData(Content data, String mediatype, HttpServletRequest req, HttpServletResponse res, String extension) throws IOException {
    data.setType(mediatype);

    if (isSupportedTextMediatype(mediatype)) {
      String encoding = req.getCharacterEncoding();
      if (encoding == null)
        encoding = StandardCharsets.UTF_8.name();

      String s = IOUtils.toString(req.getInputStream(), encoding);
      // The limit is counted in characters after decoding, not in bytes.
      if (s.length() > MAX_TEXT_LENGTH) {
        LOGGER.debug("Refusing data member content with type {}: length is {}", mediatype, s.length());
        WebRequest.sendError(req, res, 413, MemberErrorID.MEMBER_DATA_TOO_LARGE);
        return false;
      }

      String error = validationError(s, mediatype);
      if (error != null) {
        LOGGER.debug("Refusing invalid data member content: {}", error);
        WebRequest.sendError(req, res, 400, MemberErrorID.MEMBER_DATA_INVALID, "Member data is invalid: " + error);
        return false;
      }

      data.setData(s);

    } else if (isSupportedImageMediatype(mediatype)) {
      byte[] image = imageThumbnail(req, res);

      if (image != null) data.setBinaryData(image);
      else return false;
    }

    return true;
  }

  /**
   * Generates a thumbnail of the image sent in the request body.
   *
   * <p>Sends an error response and returns null if the image is too large
   * or could not be processed.
   *
   * @return the thumbnail bytes or null
   */
  private static byte[] imageThumbnail(HttpServletRequest req, HttpServletResponse res) {
    int length = req.getContentLength();
    // getContentLength is -1 when unknown, so chunked uploads skip this limit. The body is drained
    // so the error response can be delivered.
    if (length > MAX_IMAGE_LENGTH) {
      WebRequest.sendError(req, res, 413, MemberErrorID.MEMBER_DATA_TOO_LARGE);
      HttpRequests.consumeInputStream(req);
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = req.getInputStream()) {
      ImageThumbnail producer = new ImageThumbnail();
      // The thumbnail is what gets stored; the original image is discarded.
      producer.setHeight(THUMBNAIL_SIDE_SIZE);
      producer.setWidth(THUMBNAIL_SIDE_SIZE);
      producer.createThumbnail(in, out);

    } catch (Exception ex) {
      LOGGER.error("Failed to generate thumbnail for image", ex);
      WebRequest.sendError(req, res, 400, MemberErrorID.MEMBER_DATA_IMAGE_ERROR);
      return null;
    }

    return out.toByteArray();
  }

  /**
   * @return true if mediaType is supported by this servlet
   */
  private static boolean isSupportedMediatype(String mediaType) {
    return isSupportedTextMediatype(mediaType) || isSupportedImageMediatype(mediaType);
  }

  /**
   * @return true if mediaType is one of the supported text mediatypes (JSON, XML, etc.)
   */
  private static boolean isSupportedTextMediatype(String mediaType) {
    return mediaType != null && VALID_TEXT_MEDIA_TYPE.matcher(mediaType).matches();
  }

  /**
   * @return true if mediaType is one of the supported image mediatypes (PNG, JPEG)
   */
  private static boolean isSupportedImageMediatype(String mediaType) {
    return "image/jpeg".equals(mediaType) || "image/png".equals(mediaType);
  }

  private static boolean isPublic(String name) {
    return name.startsWith("public-");
  }

  /**
   * @return Time rounded down to the second.
   */
  private static long roundTime(long time) {
    return time / 1000 * 1000;
  }

  private static String validationError(String data, String mediatype) {

    // The suffix check matches every type accepted by VALID_TEXT_MEDIA_TYPE, including those like
    // application/atom+xml.
    if (mediatype != null && mediatype.endsWith("xml")) {
      List<String> errors = null;
      try {
        errors = XMLHelpers.validateWellFormednessReturnErrors(data);
      } catch (SAXException | IOException ex) {
        LOGGER.error("Failed to validate data \"{}\" with mediatype {}", data, mediatype, ex);
        return "Failed to validate data: " + ex.getMessage();
      }
      return errors.isEmpty() ? null : errors.get(0);

    } else if (mediatype != null && mediatype.endsWith("json")) {
      try {
        // This only checks that the text parses as JSON; the parsed tree is thrown away.
        new ObjectMapper().readTree(data);
      } catch (IOException ex) {
        return ex.getMessage();
      }
    }

    return null;
  }

}
