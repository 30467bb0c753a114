package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Gives the OpenID Connect claims about a member that the scopes grant (OpenID Connect Core
 * section 5.4): <code>profile</code> gives the names, <code>email</code> the email address.
 */
public final class ClaimsProvider {

  /**
   * @param db       The database.
   * @param memberId The member's ID.
   * @param scopes   The scopes granted.
   * @return The claims, none if the member is unknown; <code>null</code> if the member cannot be
   *         read.
   */
  public JWTClaimSet getClaims(Database db, long memberId, Set<Scope> scopes) {
    JWTClaimSet claims = new JWTClaimSet();
    boolean profile = scopes.contains(Scope.PROFILE);
    boolean email = scopes.contains(Scope.EMAIL);
    // Neither scope gives any claim, so the member is not read at all.
    if (!profile && !email) return claims;
    Member member;
    try {
      member = DatabaseQuery.getMemberById(db, memberId);
    } catch (QueryFailedException ex) {
      LoggerFactory.getLogger(ClaimsProvider.class).warn("Unable to read member {} for claims", memberId, ex);
      // Returning null rather than an empty set lets the caller tell a failed read from an unknown
      // member.
      return null;
    }
    if (member == null) return claims;
    if (profile) {
      String first = member.getFirstName();
      String last = member.getSurname();
      // Missing parts become empty and trim drops the joining space. A member with only a surname
      // gets that surname alone as name, and one with neither gets no name claim.
      String name = ((first != null ? first : "") + ' ' + (last != null ? last : "")).trim();
      if (!name.isEmpty()) claims.add(new JWTClaim("name", name));
      if (first != null) claims.add(new JWTClaim("given_name", first));
      if (last != null) claims.add(new JWTClaim("family_name", last));
      if (member.getUsername() != null) claims.add(new JWTClaim("preferred_username", member.getUsername()));
    }
    if (email && member.getEmail() != null) claims.add(new JWTClaim("email", member.getEmail()));
    return claims;
  }

}
