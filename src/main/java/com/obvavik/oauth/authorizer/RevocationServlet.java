/*
 * Revokes an OAuth token sent as the token parameter of a POST request, on behalf of an
 * authenticated internal user. The token_type_hint parameter chooses between revoking an access
 * token, deleting a refresh token, or doing both. The database work runs in one transaction, which
 * is committed before the 200 status is set and aborted on a failed permission check or a database
 * error.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Revokes access or refresh tokens.
 *
 * <p>The <code>token_type_hint</code> parameter selects which kind of token is revoked;
 * without it, the token is revoked both as an access token and as a refresh token.
 *
 */
public final class RevocationServlet extends HttpServlet {

  /**
   * As per requirements for Serializable.
   */
  private static final long serialVersionUID = 3151690511827797283L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    @Nullable String token = req.getParameter("token");
    @Nullable String hint = req.getParameter("token_type_hint");
    // A missing token is rejected with 400 before any database is obtained, so there is nothing to
    // close.
    if (token == null) {
      res.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
      return;
    }
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      // When the check fails, the transaction is aborted and the method returns without setting a
      // status of its own.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        tr.abort();
        return;
      }
      if ("access_token".equals(hint)) {
        AccessTokenManager.singleton().revoke(token);
      } else if ("refresh_token".equals(hint)) {
        PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
        if (rt != null) {
          rt.delete(db);
        }
      } else {
        // Any other hint, including none or an unknown value, revokes the string both as an access
        // token and as a refresh token.
        AccessTokenManager.singleton().revoke(token);
        PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
        if (rt != null) {
          rt.delete(db);
        }
      }
      tr.commit();
      res.setStatus(HttpURLConnection.HTTP_OK);
    } catch (DatabaseException ex) {
      // Only DatabaseException is caught here; it aborts the transaction, is logged as a warning
      // and yields 500.
      tr.abort();
      LoggerFactory.getLogger(getClass()).warn("Unable to revoke token", ex);
      res.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
    } finally {
      // Runs on every path after the database was obtained, including the early return after a
      // failed check.
      db.close();
      db = null;
    }
  }

}
