package com.obvavik.member;

import com.obvavik.base.cache.SafeCacheWrapper;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.display.CustomImage;
import com.obvavik.display.DefaultProfilePicture;
import com.obvavik.display.WebImage;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves member profile pictures. Each member's picture is cached by member ID, and when a member
 * has no picture the default picture is cached instead, so clearCache must be called after a
 * picture changes.
 */
public class ProfilePictureServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProfilePictureServlet.class);

  private static final long serialVersionUID = 20220921L;

  private static final String CACHE_NAME = "profile-pictures";

  private static SafeCacheWrapper<Long, WebImage> cache = SafeCacheWrapper.getInstance(CACHE_NAME);

  /** The cache of the pictures as ehcache.xml defines it, for the lifecycle modules. */
  public static final com.obvavik.base.cache.CacheSpec<Long, WebImage> CACHE_SPEC = com.obvavik.base.cache.CacheSpec
      .of(CACHE_NAME, Long.class, WebImage.class, 1000L, 64L).withTimeToIdle(java.time.Duration.ofDays(30));

  @Override
  public String getServletInfo() {
    return "Handles member profile picture.";
  }

  /**
   * Clears the full cache.
   */
  public static void clearCache() {
    try {
      cache.removeAll();
    } catch (Exception ex) {
      LOGGER.error("Unable to clear whole cache", ex);
    }
  }

  /**
   * Clears the cache for a given member.
   * 
   * @param memberId the member ID
   */
  public static void clearCache(Long memberId) {
    try {
      cache.remove(memberId);
    } catch (Exception ex) {
      LOGGER.error("Unable to clear cache for member " + memberId, ex);
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Set encoding type
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // wrap the servlet
    WebRequest wreq = new WebRequest(req, res);
    // Get the ID of the requested member
    Long memberId = wreq.getLongParameter(StandardParameters.member_id.getName(), false, -1L);
    // -1 marks a missing member ID; the picture is then drawn from the "name" parameter and is
    // never cached.
    if (memberId == -1L) {
      // if not a valid member ID, return a default picture
      String name = wreq.getParameter(StandardParameters.name.getName());
      WebImage image = DefaultProfilePicture.forName(name);
      res.setStatus(HttpServletResponse.SC_OK); // default picture is 200 OK
      image.write(res);
      return;
    }
    // Check is the image is in the cache
    long start = System.currentTimeMillis();
    WebImage image = cache.get(memberId);
    long time;
    // A "Cache-Control: no-cache" request header skips the cached image and reloads it from the
    // database, then refreshes the cache.
    if (image != null && !"no-cache".equals(req.getHeader("Cache-Control"))) {
      time = System.currentTimeMillis() - start;
      // Reports the lookup time to the client, for example "cache;desc=hit;dur=2".
      res.setHeader("Server-Timing", "cache;desc=hit;dur=" + time);
      image.write(req, res);
      return;
    }
    // or get it the database XLink
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      Member member = DatabaseQuery.getMemberById(db, memberId);
      // if it does not exist, return a default picture
      // Status is still OK as member might be missing on purpose (ID is invalid)
      if (member == null) {
        image = DefaultProfilePicture.forMemberId(memberId);
        res.setStatus(HttpServletResponse.SC_OK);
        time = System.currentTimeMillis() - start;
        res.setHeader("Server-Timing", "cache;desc=miss,db;dur=" + time);
        image.write(res);
        return;
      }
      // We have a member, we need to fetch their picture data
      image = fetchImage(member, db);
      // if they don't have data, return a default picture
      if (image == null) {
        image = DefaultProfilePicture.forMember(member);
      }
      // The default picture is cached too, which saves a database query on every request for
      // members without a picture.
      cache.put(member.getId(), image);
      res.setStatus(HttpServletResponse.SC_OK);
      time = System.currentTimeMillis() - start;
      res.setHeader("Server-Timing", "cache;desc=miss,db;dur=" + time);
      image.write(req, res);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to query DB for data member XLink", ex);
      // A placeholder image is still sent so the page shows a picture, with 502 marking the
      // database failure.
      image = DefaultProfilePicture.forName("E");
      res.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
      image.write(res);
    }
  }

  private CustomImage fetchImage(Member member, Database db) throws QueryFailedException, DeleteFailedException {
    // Only the first "public-picture" link is used; any extra links and their contents are deleted
    // here so later requests find one.
    List<XLink> memberDatas = DatabaseQuery.getXLinkMemberDataByTypeList(db, member.getId(), "public-picture");
    XLink memberData = memberDatas.isEmpty() ? null : memberDatas.get(0);
    // Handle case where there is more than one linked member data
    if (memberDatas.size() > 1) {
      for (int i = 1; i < memberDatas.size(); i++) {
        XLink xl = memberDatas.get(i);
        for (Content c : xl.getContentsCol()) {
          c.delete(db);
          c = null;
        }
        xl.delete(db); // delete xlink
      }
    }
    if (memberData == null) {
      return null;
    }
    // Get contents of data member xlink
    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty()) {
      return null;
    }

    // Only the first content of the link is read.
    Content content = contents.iterator().next();
    String mediatype = content.getType();
    byte[] data = content.getBinaryData();
    if (data != null) {
      long lastModified = lastModified(memberData);
      return new CustomImage(data, mediatype, lastModified);
    }
    return null;
  }

  private static long lastModified(XLink memberData) {
    Date date = memberData.getModifiedDate();
    if (date == null) {
      date = memberData.getDate();
    }
    // Rounds down to whole seconds because HTTP dates carry no milliseconds; 1700000000999 becomes
    // 1700000000000, which lets conditional requests match exactly. Both dates are expected to be
    // set, since a null one here would throw.
    return (date.getTime() / 1000) * 1000;
  }

}
