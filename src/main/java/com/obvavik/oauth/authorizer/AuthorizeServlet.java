package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles authorization requests.
 *
 * <p>Only the "Authorization Code" grant type is implemented for the Authorization Request.
 *
 * <p>The Authorization Server first authenticates the resource owner (via the user-agent).
 *
 * <p>The next step depends on the response type requested:
 *
 * <ul>
 *   <li>response_type = 'code' -> code is generated and redirected to redirect_uri if the client
 *   uses the authorization code grant</li>
 *   <li>any other case -> the client is reported as unauthorized</li>
 * </ul>
 * <p>If the resource owner is not logged in, they are redirected to the login UI.
 *
 * <p>In both cases, the request may include the following parameters:
 * <ul>
 *   <li><code>response_type</code>: required; either <code>code</code> or <code>token</code></li>
 *   <li><code>client_id</code>: required</li>
 *   <li><code>redirect_uri</code>: optional</li>
 *   <li><code>scope</code>: optional; must be supported by the client</li>
 *   <li><code>state</code>: optional</li>
 * </ul>
 * <p>For security reasons, the recommended requests should specify:
 * <ul>
 *   <li><code>client_id</code>: the identifier (not the database ID)</li>
 *   <li><code>redirect_uri</code>: a valid URI if not null, or empty to use the out-of-band page</li>
 *   <li><code>state</code>: a unique token to prevent CSRF request forgery</li>
 * </ul>
 *
 * <h4>Out-Of-Band Authorization</h4>
 *
 * When the <code>redirect_uri</code> is empty, the page configured with the
 * <code>out-of-band-page</code> init parameter is used as the redirect URI.
 */
public final class AuthorizeServlet extends HttpServlet {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -4615653544842778518L;

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizeServlet.class);

  /**
   * The out of band URL.
   */
  private @Nullable String oob = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Stays null when the init parameter is not configured. An empty redirect_uri then resolves to
    // null further down.
    this.oob = config.getInitParameter("out-of-band-page");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() {
    super.destroy();
    this.oob = null;
  }

  // ----------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   *
   * <p>This method always processes the request.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    authorize(req, res);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method always processes the request.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    authorize(req, res);
  }

  // Core methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Handle the authorization request.
   *
   * @param req The servlet request.
   * @param res The servlet response.
   *
   * @throws IOException if thrown while writing the response.
   */
  private void authorize(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // Get database
    Database db = WebRequest.getDatabase(res);
    // Returns without writing anything further when no database is available.
    if (db == null) return;

    // Need to keep the redirect URI to handle exceptions
    String redirectURI = null;

    // Do the remaining checks
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();
      // Authentication is checked before any parameter validation, so a signed-out user is sent to
      // sign-in even when the request is malformed.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck(), false)) {
        // Not logged in; redirect to UI
        String redirect = GlobalSettings.getSitePrefix() + "/ui/signin.html?location="
            + URLEncoder.encode(req.getRequestURI()+"?"+(req.getQueryString() != null ? req.getQueryString() : ""), StandardCharsets.UTF_8);
        // The original URI and query are carried in location. For example, /authorize?client_id=x
        // becomes location=%2Fauthorize%3Fclient_id%3Dx. With no query string, the value ends in a
        // bare "?".
        HttpRedirect.sendRedirect(req, res, redirect);
        // The transaction is committed here, not aborted; the finally block only closes the
        // database.
        tr.commit();
        return;
      }

      // Check all parameters
      AuthorizationRequest oauth = AuthorizationRequest.newInstance(req);

      // Public identifier used by the client
      String clientId = oauth.getClientId();
      // Looked up by the public identifier, not by the database ID.
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);

      // Make sure the client exists
      if (client == null) throw OAuthException.error(OAuthErrorType.unauthorized_client);

      // Redirection endpoint?
      redirectURI = oauth.getRedirectURI();
      // There are three cases. An absent value uses the client's registered URI without a match
      // check. An empty value uses the out-of-band page. Any other value must be valid for this
      // client.
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      } else if (redirectURI.isEmpty()) {
        redirectURI = this.oob;
      } else if (!client.isValidRedirectURI(redirectURI)) {
        // This exception has no redirect URI set, so the rejected URI is never used and the user
        // receives a 400.
        throw OAuthException.error(OAuthErrorType.invalid_request, "The redirect URI does not match for this client");
      }

      // Anti-CSRF state?
      String state = oauth.getState();

      // Scope or default ones?
      Set<Scope> scopes = client.getScopes();
      // Any scope parameter, even an empty one, replaces the client's default scopes with the
      // filtered requested ones.
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        scopes = client.filterScopes(oauth.getScopes());
      }

      // If we reach here, we have authenticated the user
      Long memberId = perm.getMemberId();

      // *code*
      if (ResponseType.code == oauth.getResponseType() && client.getGrantType() == GrantType.authorization_code) {
        // Generate an authorization code
        CodeManager codes = CodeManager.singleton();
        // The code is bound to the client identifier, the resolved redirect URI, the member and
        // the space-joined scopes, for example "read write".
        String code = codes.issue(clientId, redirectURI, memberId, Scope.join(" ", scopes));

        // Update the client
        client.updateLastToken();

        // Response / redirection
        OAuthResponse response = new AuthorizationResponse(302, state)
            .setCode(code)
            .setScope(Scope.join(" ", scopes))
            .location(redirectURI);
        // Commit happens before the response is written, so a commit failure still reaches the
        // catch blocks while the response is unwritten.
        tr.commit();
        response.toQueryMessage(res);

      } else {
        // Covers response_type=token and any client whose grant type is not authorization_code.
        // The error is redirected with the state so the client can match it.
        OAuthException ex = OAuthException.error(OAuthErrorType.unauthorized_client, "The client is not authorized to request an access token using this method");
        ex.setRedirectURI(redirectURI);
        ex.state(state);
        throw ex;
      }

    } catch (OAuthException ex) {
      // Abort before writing, so nothing from a failed request is kept.
      tr.abort();

      // Only exceptions given a redirect URI, like the one built above, are sent back to the
      // client. Others thrown earlier go to the user as a 400.
      if (ex.getRedirectURI() != null) {
        // Handle exceptions
        OAuthResponse response = new OAuthErrorResponse(302)
            .error(ex)
            .location(ex.getRedirectURI());
        response.toQueryMessage(res);

      } else {
        // If no redirection URI, our only option is to report the error to the resource owner
        res.sendError(400, ex.getError() + ": " + ex.getDescription());
      }

    } catch (Exception ex) {
      tr.abort();
      // Uses the local redirectURI, so a failure after it is resolved redirects a server_error to
      // the client. Before that point, a plain error status is sent.
      handleError(res, ex, redirectURI);

    } finally {
      // Runs on every path, including the sign-in redirect and both error handlers.
      db.close();
      db = null;
    }
  }

  /**
   * Handle unexpected exceptions.
   *
   * @param res         The servlet response.
   * @param ex          The unexpected exception.
   * @param redirectURI The redirection URI if specified.
   *
   * @throws IOException if thrown while writing the response.
   */
  private static void handleError(HttpServletResponse res, Exception ex, @Nullable String redirectURI) throws IOException {
    // The full stack trace is logged, while the client only receives the error type.
    LOGGER.error("Authorization failed due to internal error: {}", ex.getMessage(), ex);
    if (redirectURI != null) {
      OAuthException error = OAuthException.error(OAuthErrorType.server_error);
      OAuthResponse response = new OAuthErrorResponse(500).error(error).location(redirectURI);
      response.toQueryMessage(res);
    } else {
      res.sendError(503);
    }
  }

}
