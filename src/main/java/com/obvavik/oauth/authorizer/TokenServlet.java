package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet providing the Token end point for the OAuth Authorization process.
 *
 */
public final class TokenServlet extends HttpServlet {

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = 9193045986283724322L;

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenServlet.class);

  /**
   * Only runtime exceptions reach this point; OAuth and database errors are already turned into
   * responses inside token(), so anything caught here is reported as a generic server error.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    try {
      token(req, res);
    } catch (RuntimeException ex) {
      handleError(res, ex);
    }
  }

  /**
   * Runs the whole grant in one transaction: any OAuthException or DatabaseException aborts it, so
   * a refresh token written before a later failure is rolled back with everything else.
   */
  private void token(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Database db = WebRequest.getDatabase(res);
    // With no database the method returns without writing anything further; any response is left
    // to WebRequest.getDatabase.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {

      // start the transaction
      tr.begin();

      // handle the request data
      TokenRequest oauth = TokenRequest.newInstance(req);

      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);

      // Client not found or incorrect credentials, reject
      String secret = oauth.getClientSecret();
      // A missing client and a wrong secret give the same error, so the response does not show
      // whether the identifier exists.
      if (client == null || !client.isClientSecret(secret)) {
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Incorrect credentials");
      }

      // Check the grant type looks good
      GrantType grantType = oauth.getGrantType();
      if (!isAuthorizedClient(grantType, client)) {
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unauthorized for this grant type");
      }

      // Check scope
      Set<Scope> scopes = getDefaultScopes(oauth, client);
      // Set only when the request names a scope and the granted set differs from it, so the
      // response echoes scope only when it was narrowed.
      boolean updatedScope = false;
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        Set<Scope> defaults = scopes;
        // The requested scopes are intersected with the defaults, so a client can never gain
        // scopes beyond its code or client scopes.
        scopes = Scope.filterScopes(oauth.getScopes(), defaults);
        updatedScope = !scopes.equals(oauth.getScopes());
      }

      // validate the request
      long memberId = getMemberId(db, grantType, client, oauth, SecurityUtils.getRemoteIP(req));

      // The access token manager
      AccessTokenManager tokens = AccessTokenManager.singleton();

      // generate the access token
      AccessToken accessToken = tokens.issue(client, memberId, Scope.join(" ", scopes));

      // Generate the response
      TokenResponse response = new TokenResponse(200)
          .setAccessToken(accessToken.token())
          .setExpiresIn(accessToken.maxAge(TimeUnit.SECONDS), TimeUnit.SECONDS)
          .setTokenType("bearer");

      // Get refresh token if appropriate
      PersistentToken refreshToken = getNewRefreshToken(db, oauth, memberId, client);
      // Null when refresh tokens are disabled, the client uses client credentials, or an existing
      // refresh token is not close to expiry.
      if (refreshToken != null) {
        assert refreshToken.getActualToken() != null;
        response.setRefreshToken(refreshToken.getActualToken());
      }

      // Add scope to response if different
      if (updatedScope) {
        response.setScope(Scope.join(" ", scopes));
      }

      // Add open_id
      if (scopes.contains(Scope.OPENID)) {
        // The subject is the member ID as decimal text, e.g. member 42 gives "42".
        String subject = Long.toString(memberId);
        ClaimsProvider provider = new ClaimsProvider();
        JWTClaimSet claimSet = provider.getClaims(db, memberId, scopes);
        if (claimSet != null) {
          // The ID token expires one hour from now (3600 seconds) and is signed with the client
          // secret checked above, so secret is known to be non-null here.
          IDToken token = new IDToken.Builder(claimSet)
              .iss("https://self-issued.me")
              .sub(subject)
              .aud(client.getIdentifier())
              .exp(System.currentTimeMillis() / 1000 + 60 * 60)
              .build(JWTAlgorithm.HS256, secret.getBytes());
          response.setIDToken(token.token());
        }
      }

      // commit all changes
      tr.commit();
      // The response is written only after commit, so a client never receives tokens whose records
      // were rolled back.
      response.toJSONMessage(res);

    } catch (OAuthException ex) {
      // rollback
      tr.abort();
      // Respond with error
      OAuthResponse r = new OAuthErrorResponse(400).error(ex);
      // Every OAuthException becomes a 400 with the OAuth error body; the transaction has already
      // been aborted.
      r.toJSONMessage(res);
    } catch (DatabaseException ex) {
      // rollback
      tr.abort();
      handleError(res, ex);
    } finally {
      // Always closes the database, including after early error responses.
      db.close();
      db = null;
    }
  }

  /**
   * @param grantType  the grant type of the request
   * @param client     the associated client
   *
   * @return whether the client is allowed to use that grant type
   */
  private static boolean isAuthorizedClient(GrantType grantType, Client client) {
    // Check the grant type is authorised
    switch (client.getGrantType()) {
      // Authorization code clients may also refresh; client credentials clients never can.
      case authorization_code:
        return GrantType.authorization_code == grantType || GrantType.refresh_token == grantType;
      case client_credentials:
        return GrantType.client_credentials == grantType;
      case password:
        return GrantType.password == grantType || GrantType.refresh_token == grantType;
      // Any other client grant type rejects every request.
      default:
        return false;
    }
  }

  /**
   * Gets the member ID of the member associated with the token request.
   *
   * @param db        The database instance
   * @param grantType the type of grant
   * @param client    The current client
   * @param oauth     The access token request
   * @param remoteIP  the remote IP used to initiate the request
   *
   * @return the member ID
   *
   * @throws OAuthException The associated error
   * @throws DatabaseException an error occurred while querying the database
   */
  private static long getMemberId(Database db, GrantType grantType, Client client, TokenRequest oauth, String remoteIP) throws OAuthException, DatabaseException {
    // Each branch yields the member the token is issued for; unknown grant types fall through to
    // the final invalid_grant.
    if (GrantType.authorization_code == grantType) {
      String code = oauth.getCode();
      String redirectURI = oauth.getRedirectURI();
      // Without a redirect URI in the request, the client's registered one must match the code.
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      }
      CodeManager codes = CodeManager.singleton();
      // The code is consumed on a match, so each authorization code can be exchanged at most once.
      AuthorizationCode ac = codes.consumeIfMatch(code, client.getIdentifier(), redirectURI);
      if (ac == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code rejected");
      }
      return ac.getMemberId();
    } else if (GrantType.refresh_token == grantType) {
      String code = oauth.getRefreshToken();
      // A token is only accepted for the client it was issued to.
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, code, client.getIdentifier());
      if (refreshToken == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
      }
      return refreshToken.getMemberId();
    } else if (GrantType.client_credentials == grantType) {
      // Nullability on members is lax.
      Member delegated = client.getMember();
      if (delegated == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Client not bound to any member");
      }
      return delegated.getId();
    } else if (GrantType.password == grantType) {
      String username = oauth.getUsername();
      String password = oauth.getPassword();
      // Check the password
      Member delegated = null;
      try {
        boolean ok = SecurityUtils.checkPassword(db, new String[]{username, password}, remoteIP);
        if (ok) {
          // looks good, get the member object
          if (username.indexOf('@') > 0) {
            delegated = DatabaseQuery.getMemberByEmail(db, username);
          } else {
            delegated = DatabaseQuery.getMemberByUsername(db, username);
          }
        }
      } catch (LockedAccountException ex) {
        // Locked accounts are reported separately from bad credentials.
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Locked account");
      }
      // Nullability on members is lax.
      if (delegated == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Invalid credentials");
      }
      if (MemberRule.isMemberDisabled(delegated)) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Member disabled");
      }
      return delegated.getId();
    }
    throw OAuthException.error(OAuthErrorType.invalid_grant, "The provided authorization grant or refresh token is invalid");
  }

  /**
   * Issues a new refresh token when appropriate for the request.
   *
   * @param db       The database instance
   * @param request  The access token request
   * @param memberId The ID of the member the token is for
   * @param client   The current client
   * @return the new refresh token or <code>null</code> if none was issued
   * @throws OAuthException   Thrown if the token is invalid given the request
   * @throws DatabaseException        an error occurred while querying the database
   */
  private static @Nullable PersistentToken getNewRefreshToken(Database db, TokenRequest request, long memberId, Client client) throws OAuthException, DatabaseException {

    // early exit, persistent tokens are not enabled, or client credential flow
    if (client.getRefreshTokenMaxAge(TimeUnit.MINUTES) <= 0 ||
        client.getGrantType() == GrantType.client_credentials)
      return null;

    // Stays null for grant types that do not issue refresh tokens.
    PersistentToken newRefreshToken = null;

    // Issue a refresh token for an authorization based grant
    if (GrantType.authorization_code == request.getGrantType()) {
      // no refresh token yet
      Member member = DatabaseQuery.getMemberById(db, memberId);
      // New refresh tokens take the client's full scope, not the possibly narrowed access token
      // scope.
      newRefreshToken = PersistentToken.issueRefreshToken(db, client, member, client.getScope());

      // issue a refresh token for new password
    } else if (GrantType.password == request.getGrantType()) {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      newRefreshToken = PersistentToken.issueRefreshToken(db, client, member, client.getScope());

      // renew refresh token, but only when the existing one expires soon
    } else if (GrantType.refresh_token == request.getGrantType()) {
      String code = request.getRefreshToken();
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, code, client.getIdentifier());
      if (refreshToken == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
      }

      // The estimated expiry date of the access token
      long accessTokenExpires = System.currentTimeMillis() + client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS) * 2;
      boolean expiresSoon = refreshToken.hasExpiredAt(new Date(accessTokenExpires));
      if (expiresSoon) {
        // The renewed token keeps the old token's member and scope.
        newRefreshToken = PersistentToken.issueRefreshToken(db, client, refreshToken.getMember(), refreshToken.getScope());
      }
    }
    return newRefreshToken;
  }

  /**
   * Logs the exception and writes a server error response.
   *
   * @param res the response object
   * @param ex  the exception thrown
   *
   * @throws IOException should an error occur while writing the response
   */
  private static void handleError(HttpServletResponse res, Exception ex) throws IOException {
    // Details go only to the log; the client sees a plain server_error.
    LOGGER.error("Unable to issue token caused by Internal error: {}", ex.getMessage(), ex);
    OAuthException error = OAuthException.error(OAuthErrorType.server_error);
    // Respond with error
    OAuthResponse r = new OAuthErrorResponse(error.getResponseStatus()).error(error);
    r.toJSONMessage(res);
  }

  /**
   * For authorization codes the defaults are the code's scopes; an unknown code gives an empty set
   * here, and the code itself is rejected later in getMemberId.
   */
  private Set<Scope> getDefaultScopes(TokenRequest oauth, Client client) {
    if (GrantType.authorization_code == oauth.getGrantType()) {
      CodeManager codes = CodeManager.singleton();
      String code = oauth.getCode();
      AuthorizationCode ac = codes.get(code);
      if (ac == null) return Collections.emptySet();
      return ac.getScopes();
    }
    // Default to the client scopes
    return client.getScopes();
  }
}
