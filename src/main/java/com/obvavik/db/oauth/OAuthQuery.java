package com.obvavik.db.oauth;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

/**
 * The queries on OAuth clients and persistent tokens (JDOQL, values as parameters).
 */
public final class OAuthQuery {

  /**
   * Only static queries; not meant to be instantiated.
   */
  private OAuthQuery() {
  }

  /**
   * @param db     the database
   * @param client the identifier of the client, or its ID
   * @return the client, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static Client getClient(Database db, String client) throws QueryFailedException {
    if (client == null) return null;
    Client c = getClientByIdentifier(db, client);
    // An identifier match wins. A 16-digit all-decimal identifier is therefore never looked up as
    // an ID. The 18-digit limit keeps Long.valueOf in range: 999,999,999,999,999,999 is below
    // Long.MAX_VALUE, about 9.22 × 10^18.
    if (c == null && client.matches("\\d{1,18}")) {
      c = first(list(db, Client.class, "id == :id", null, params("id", Long.valueOf(client)), 0, 1));
    }
    return c;
  }

  /**
   * @param db         the database
   * @param identifier the public identifier of the client (client_id), any case
   * @return the client, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static Client getClientByIdentifier(Database db, String identifier) throws QueryFailedException {
    if (identifier == null) return null;
    // Both sides are lowercased, so "ABCDEF0123456789" finds an identifier stored in lower case.
    // The range 0 to 1 fetches at most one row.
    return first(list(db, Client.class, "identifier.toLowerCase() == :id", null,
        params("id", identifier.toLowerCase()), 0, 1));
  }

  /**
   * @param db   the database
   * @param name the name of the client
   * @return the client, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static Client getClientByName(Database db, String name) throws QueryFailedException {
    if (name == null) return null;
    // Unlike the identifier, the name is matched exactly, case included.
    return first(list(db, Client.class, "name == :name", null, params("name", name), 0, 1));
  }

  /**
   * @param db the database
   * @return how many clients there are
   * @throws QueryFailedException if the query fails
   */
  public static long getClientCount(Database db) throws QueryFailedException {
    try (Query<Client> q = db.getPersistenceManager().newQuery(Client.class)) {
      q.setResult("count(this)");
      // Reads the count through Number, so any numeric type the JDO implementation returns for
      // count(this) works.
      return ((Number) q.executeResultUnique()).longValue();
    } catch (Exception ex) {
      throw failed(ex);
    }
  }

  /**
   * @param db the database
   * @return all the clients, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Client> listAllClients(Database db) throws QueryFailedException {
    // Long.MAX_VALUE as the end, with 0 as the start, means list sets no range, so every client is
    // returned.
    return list(db, Client.class, null, "name ascending", params(), 0, Long.MAX_VALUE);
  }

  /**
   * @param db       the database
   * @param memberId the ID of the member
   * @return the clients owned by that member, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Client> listClientsByMemberID(Database db, Long memberId) throws QueryFailedException {
    return list(db, Client.class, "member.id == :m", "name ascending", params("m", memberId), 0, Long.MAX_VALUE);
  }

  /**
   * @param db the database
   * @param id the ID of the token
   * @return the token, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static PersistentToken getPersistentToken(Database db, Long id) throws QueryFailedException {
    if (id == null) return null;
    return first(list(db, PersistentToken.class, "id == :id", null, params("id", id), 0, 1));
  }

  /**
   * @param db    the database
   * @param token the token as given to its holder
   * @return the token, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static PersistentToken getPersistentToken(Database db, String token) throws QueryFailedException {
    if (token == null) return null;
    // Only hashes are stored, so the given token is hashed the same way before comparing.
    return first(list(db, PersistentToken.class, "token == :t", null, params("t", PersistentToken.hash(token)), 0, 1));
  }

  /**
   * @param db     the database
   * @param token  the token as given to its holder
   * @param member the member the token must be for
   * @return the token, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static PersistentToken getPersistentToken(Database db, String token, Member member) throws QueryFailedException {
    if (token == null || member == null) return null;
    return first(list(db, PersistentToken.class, "token == :t && member.id == :m", null,
        params("t", PersistentToken.hash(token), "m", member.getId()), 0, 1));
  }

  /**
   * @param db     the database
   * @param token  the refresh token as given to the client
   * @param client the identifier of the client it must have been issued to
   * @return the refresh token if it has not expired, or <code>null</code>
   * @throws QueryFailedException if the query fails
   */
  public static PersistentToken getPersistentToken(Database db, String token, String client) throws QueryFailedException {
    if (token == null || client == null) return null;
    // A token expiring exactly now is not returned; purgeRefreshTokens uses the same boundary,
    // expires <= now.
    return first(list(db, PersistentToken.class,
        "token == :t && purpose == :p && client.identifier.toLowerCase() == :c && expires > :now", null,
        params("t", PersistentToken.hash(token), "p", PersistentToken.Purpose.refresh_token.name(),
            "c", client.toLowerCase(), "now", new Date()), 0, 1));
  }

  /**
   * @param db       the database
   * @param clientId the ID of the client
   * @return the tokens issued to that client, newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<PersistentToken> listPersistentTokensByClientID(Database db, Long clientId) throws QueryFailedException {
    return list(db, PersistentToken.class, "client.id == :c", "created descending", params("c", clientId), 0, Long.MAX_VALUE);
  }

  /**
   * @param db       the database
   * @param memberId the ID of the member
   * @return the tokens issued for that member, newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<PersistentToken> listPersistentTokensByMemberID(Database db, Long memberId) throws QueryFailedException {
    return list(db, PersistentToken.class, "member.id == :m", "created descending", params("m", memberId), 0, Long.MAX_VALUE);
  }

  /**
   * @param db       the database
   * @param page     the page wanted, from 1
   * @param pageSize the number of tokens a page
   * @return the refresh tokens of that page, newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<PersistentToken> listRefreshTokens(Database db, int page, int pageSize) throws QueryFailedException {
    // Pages below 1 count as page 1. The cast to long comes before the multiply, so a large page
    // and size cannot overflow int. Page 3 of size 20 is the range 40 to 60, end exclusive, the
    // 41st to the 60th token.
    long from = (long) Math.max(page - 1, 0) * pageSize;
    return list(db, PersistentToken.class, "purpose == :p", "created descending",
        params("p", PersistentToken.Purpose.refresh_token.name()), from, from + pageSize);
  }

  /**
   * Deletes every persistent token that has expired.
   *
   * @param db the database
   * @return how many tokens were deleted
   * @throws QueryFailedException if the deletion fails
   */
  public static int purgeRefreshTokens(Database db) throws QueryFailedException {
    // The filter has no purpose, so expired tokens of every purpose are deleted, not only refresh
    // tokens.
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class, "expires <= :now")) {
      q.setNamedParameters(params("now", new Date()));
      return (int) q.deletePersistentAll();
    } catch (Exception ex) {
      throw failed(ex);
    }
  }

  private static <T> List<T> list(Database db, Class<T> type, String filter, String ordering, Map<String, Object> params,
      long from, long to) throws QueryFailedException {
    // The query is closed when this block ends, so the results are copied into a new list that
    // stays readable afterwards.
    try (Query<T> q = db.getPersistenceManager().newQuery(type)) {
      if (filter != null) q.setFilter(filter);
      if (ordering != null) q.setOrdering(ordering);
      // A range is set only when one is asked for.
      if (from > 0 || to < Long.MAX_VALUE) q.setRange(from, to);
      q.setNamedParameters(params);
      return new ArrayList<>(q.executeList());
    } catch (Exception ex) {
      throw failed(ex);
    }
  }

  private static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException, and
    // a non-String name throws ClassCastException. A repeated name keeps its last value.
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i+1]);
    return map;
  }

  private static <T> T first(List<T> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  private static QueryFailedException failed(Exception ex) {
    // Every failure, including one while closing the query, comes out as a QueryFailedException
    // with the cause's message.
    return new QueryFailedException("OAuth query failed: "+ex.getMessage(), ex);
  }
}
