package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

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

  /** Set on the thread that serves a request past the licence step. */
  private static final ThreadLocal<Boolean> PAST_LICENCE = new ThreadLocal<>();

  /**
   * Only static methods; never instantiated.
   */
  private PermissionManager() {
  }

  /**
   * Marks the current thread as serving a request past the licence step (see
   * <code>ServiceServlet.handle</code>: a service the licence guards), or no longer. While it does,
   * the checks made for the objects the generator handles run their rule only, as the generator's
   * own check does: the licence was asked in the step before.
   *
   * @param past Whether the thread serves a request past the licence step.
   */
  public static void setPastLicence(boolean past) {
    // The value is removed rather than set to false. Request threads are reused, and a leftover
    // TRUE would let the next request on the thread skip the licence step.
    if (past) PAST_LICENCE.set(Boolean.TRUE);
    else PAST_LICENCE.remove();
  }

  /** @return Whether the check may run: past the licence step, or licensed. */
  private static boolean licensed(PermissionCheck check) {
    // Past the licence step, every check runs its rule. Otherwise isLicensed decides, and it does
    // not look at the member.
    return Boolean.TRUE.equals(PAST_LICENCE.get()) || isLicensed(check);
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
    // Only an AdminSystemCheck made with false passes. Every other check is refused, NoCheck
    // included.
    return check instanceof AdminSystemCheck admin && !admin.requiresLicence();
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
    // A null request means nobody: no member, no session, and the default details.
    Long memberId = req == null ? null : SecurityUtils.getAuthenticatedMemberId(req);
    // Passing false means looking must not create a session.
    HttpSession session = req == null ? null : req.getSession(false);
    // Internal only when the authenticated member is the session's own member. Nobody is never
    // internal.
    boolean internal = memberId != null && memberId.equals(SecurityUtils.getSessionMemberId(session));
    // Nobody gets the default details. A member's details are read with the session's
    // archived-groups setting.
    UserDetails details = memberId == null ? SecurityUtils.getDefaultUserDetails()
        : new UserDetailsManager().get(db, memberId, SecurityUtils.isArchivedGroups(session));
    // Filled before the rule runs, so the rule and the caller both see who asked. This also clears
    // the xlink flag.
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
    // Details given by the caller are used as they are, not read again.
    if (details == null) {
      details = memberId == null ? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(db, memberId);
    }
    // A known member counts as internal here, since the caller took it from its session.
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
    // The licence comes first. When it refuses, evaluate never runs and perm is left as it was.
    if (!licensed(check)) {
      if (sendError) WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, PermissionErrorID.PRODUCT_KEY_INVALID);
      return false;
    }
    try {
      if (evaluate(req, db, perm, check)) return true;
      if (sendError) {
        // 403 for a member the rule refuses and 401 for nobody, so a client knows whether logging
        // in could help.
        if (perm.isLoggedIn()) WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
        else WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Authentication required");
      }
    } catch (DatabaseException ex) {
      // The failure is logged whether or not an answer is sent, and the check refuses.
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      if (sendError) WebRequest.sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    }
    // Reached on a refusal or a database failure.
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
    // Same order as above: a licence refusal leaves perm unfilled.
    if (!licensed(check)) return false;
    try {
      return evaluate(req, db, perm, check);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      // Logged, not thrown, so callers see a plain refusal.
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
