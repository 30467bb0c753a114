package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs permission checks, in two steps: the licence step ({@link #isLicensed(PermissionCheck)}),
 * then the check's own rule for the member who asks ({@link #evaluate}). The
 * <code>check</code> methods do both.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {
  }

  /**
   * The licence step. The rule of the product key is the vendor's and is not part of this
   * program, so no product key is valid here: every check is refused, except the administrator's
   * {@link AdminSystemCheck#AdminSystemCheck(boolean) AdminSystemCheck(false)}, with which an
   * administrator sees and fixes the licence.
   *
   * @param check The check about to run.
   * @return Whether the licence lets the check run; when not, the error is
   *         {@link PermissionErrorID#PRODUCT_KEY_INVALID}.
   */
  public static boolean isLicensed(PermissionCheck check) {
    return check instanceof AdminSystemCheck admin && !admin.requiresLicence();
  }

  /** Set while the thread runs a servlet's step after the licence ({@link #afterLicence(Step)}). */
  private static final ThreadLocal<Boolean> AFTER_LICENCE = new ThreadLocal<>();

  /** The work of a servlet that comes after the licence step. */
  @FunctionalInterface
  public interface Step {

    /**
     * @throws IOException      As the servlet may.
     * @throws ServletException As the servlet may.
     */
    void run() throws IOException, ServletException;
  }

  /**
   * Runs a servlet's step after the licence, as {@link com.obvavik.service.ServiceServlet#handle}
   * is the dispatcher's: the <code>check</code> methods called on this thread meanwhile run the
   * rule of the check only, the licence step having been taken before. No licence is valid here,
   * so the program never gets this far: the tests of the servlets drive this step, as they drive
   * the dispatcher's.
   *
   * @param step The servlet's work.
   * @throws IOException      As the step may.
   * @throws ServletException As the step may.
   */
  public static void afterLicence(Step step) throws IOException, ServletException {
    AFTER_LICENCE.set(Boolean.TRUE);
    try {
      step.run();
    } finally {
      AFTER_LICENCE.remove();
    }
  }

  private static boolean licensed(PermissionCheck check) {
    return AFTER_LICENCE.get() != null || isLicensed(check);
  }

  /**
   * Runs the rule of a check for the member who made the request: the member logged in, or the
   * member of its user token (see {@link SecurityUtils#getAuthenticatedMemberId(HttpServletRequest)}),
   * with the member's details; nobody without a request. The permissions tell who it was.
   *
   * @param req   The request, <code>null</code> for nobody.
   * @param db    The database.
   * @param perm  Filled in with who asks.
   * @param check The check.
   * @return Whether the check passes.
   * @throws DatabaseException If the database cannot be read.
   */
  public static boolean evaluate(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check)
      throws DatabaseException {
    Long memberId = req == null ? null : SecurityUtils.getAuthenticatedMemberId(req);
    HttpSession session = req == null ? null : req.getSession(false);
    boolean internal = memberId != null && memberId.equals(SecurityUtils.getSessionMemberId(session));
    UserDetails details = memberId == null ? SecurityUtils.getDefaultUserDetails()
        : new UserDetailsManager().get(db, memberId, SecurityUtils.isArchivedGroups(session));
    perm.set(memberId, details, internal);
    return check.isAllowed(db, perm);
  }

  /**
   * Runs the rule of a check for a member the caller knows (from the session it was started in).
   *
   * @param memberId The member, <code>null</code> for nobody.
   * @param details  The member's details, <code>null</code> to read them.
   * @param db       The database.
   * @param perm     Filled in with the member.
   * @param check    The check.
   * @return Whether the check passes.
   * @throws DatabaseException If the database cannot be read.
   */
  public static boolean evaluate(Long memberId, UserDetails details, Database db, Permissions perm, PermissionCheck check)
      throws DatabaseException {
    if (details == null) {
      details = memberId == null ? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(db, memberId);
    }
    perm.set(memberId, details, memberId != null);
    return check.isAllowed(db, perm);
  }

  /**
   * Checks a permission and answers the refusal: 403 with {@link PermissionErrorID#PRODUCT_KEY_INVALID}
   * when the licence refuses, 401 when not logged in, 403 otherwise, with
   * {@link FrameworkErrorID#FAILED_PERMISSION_CHECK}; 500 if the database fails.
   *
   * @param req   The request.
   * @param res   The response the refusal is sent to.
   * @param db    The database.
   * @param perm  Filled in with who asks.
   * @param check The check.
   * @return Whether the check passes.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check) {
    return check(req, res, db, perm, check, true);
  }

  /**
   * Checks a permission, answering the refusal or not.
   *
   * @param req       The request.
   * @param res       The response.
   * @param db        The database.
   * @param perm      Filled in with who asks.
   * @param check     The check.
   * @param sendError Whether to answer the refusal (see
   *                  {@link #check(HttpServletRequest, HttpServletResponse, Database, Permissions, PermissionCheck)}).
   * @return Whether the check passes.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check, boolean sendError) {
    if (!licensed(check)) {
      if (sendError) WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, PermissionErrorID.PRODUCT_KEY_INVALID);
      return false;
    }
    try {
      if (evaluate(req, db, perm, check)) return true;
      if (sendError) {
        if (perm.isLoggedIn()) WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
        else WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Authentication required");
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      if (sendError) WebRequest.sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    }
    return false;
  }

  /**
   * Checks a permission without answering; a database failure refuses.
   *
   * @param req   The request.
   * @param db    The database.
   * @param perm  Filled in with who asks.
   * @param check The check.
   * @return Whether the licence and the check pass.
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) {
    if (!licensed(check)) return false;
    try {
      return evaluate(req, db, perm, check);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      return false;
    }
  }

  /**
   * Checks a permission for a member the caller knows; a database failure refuses.
   *
   * @param memberId The member, <code>null</code> for nobody.
   * @param details  The member's details, <code>null</code> to read them.
   * @param db       The database.
   * @param perm     Filled in with the member.
   * @param check    The check.
   * @return Whether the licence and the check pass.
   */
  public static boolean check(Long memberId, UserDetails details, Database db, Permissions perm, PermissionCheck check) {
    if (!licensed(check)) return false;
    try {
      return evaluate(memberId, details, db, perm, check);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      return false;
    }
  }

}
