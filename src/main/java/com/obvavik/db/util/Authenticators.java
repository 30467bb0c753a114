package com.obvavik.db.util;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

/**
 * The authenticators (second factors) of members.
 */
public final class Authenticators {

  private Authenticators() {
  }

  /**
   * @param db       the database
   * @param memberId the member id
   * @param id       the authenticator id, as text
   * @return the authenticator of that member, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static Authenticator getAuthenticator(Database db, Long memberId, String id) throws QueryFailedException {
    // A null or non-numeric id such as "12a" gives null without running a query.
    Long authId = parse(id);
    if (authId == null) return null;
    // Filtering on the member as well means another member's authenticator id also gives null.
    List<Authenticator> found = list(db, "member.id == :m && id == :id", "id ascending", memberId, authId);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @param db       the database
   * @param memberId the member id
   * @param id       the authenticator id, as text
   * @return the authenticator of that member if it is not verified yet, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static Authenticator getUnverifiedAuthenticator(Database db, Long memberId, String id) throws QueryFailedException {
    Authenticator authenticator = getAuthenticator(db, memberId, id);
    // A verified authenticator is reported as null, the same as a missing one.
    return authenticator == null || authenticator.isVerified() ? null : authenticator;
  }

  /**
   * @param db       the database
   * @param memberId the member id
   * @return the authenticators of the member, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMember(Database db, Long memberId) throws QueryFailedException {
    // The id breaks ties between authenticators with the same name, so the order is stable.
    return list(db, "member.id == :m", "name ascending, id ascending", memberId);
  }

  /**
   * @param db       the database
   * @param memberId the member id
   * @param type     the type of authenticator
   * @return the authenticators of the member of that type, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMemberType(Database db, Long memberId, String type)
      throws QueryFailedException {
    return list(db, "member.id == :m && type == :t", "name ascending, id ascending", memberId, type);
  }

  /**
   * Runs a query on authenticators. The params are bound in the order the named parameters first
   * appear in the filter.
   */
  private static List<Authenticator> list(Database db, String filter, String ordering, Object... params)
      throws QueryFailedException {
    Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class, filter);
    q.setOrdering(ordering);
    try {
      // Copied so callers get a list independent of the query result.
      return new ArrayList<>(q.setParameters(params).executeList());
    } catch (JDOException ex) {
      // JDO failures become the checked exception, keeping the cause.
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Returns null rather than throwing on bad input; surrounding spaces are allowed, so " 42 "
   * parses as 42.
   */
  private static Long parse(String id) {
    try {
      return id == null ? null : Long.valueOf(id.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
