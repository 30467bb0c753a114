package com.obvavik.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Filters and orderings that model objects apply to their own collections.
 *
 * <p>A model object hands the objects of a collection to {@link Predicate#select}, which runs the
 * JDOQL filter and ordering over them.
 */
public final class Predicates {

  private Predicates() {
  }

  /**
   * A JDOQL filter, ordering and parameters, run over a collection of candidates.
   */
  public static final class Predicate {

    private final PersistenceManager pm;
    private final String filter;
    private final String ordering;
    /**
     * The keys must match the ":name" placeholders in the filter, for example "frag" for ":frag".
     */
    private final Map<String, Object> parameters = new HashMap<>();

    Predicate(Database db, String filter, String ordering) {
      // The persistence manager is taken once, here; select always queries through this one.
      this.pm = db.getPersistenceManager();
      this.filter = filter;
      this.ordering = ordering;
    }

    /**
     * Adds to this predicate rather than a copy, and a repeated name replaces the earlier value.
     */
    Predicate with(String name, Object value) {
      this.parameters.put(name, value);
      return this;
    }

    /**
     * Selects the candidates that match this predicate, in its order.
     *
     * @param type       the class of the candidates
     * @param candidates the objects of the collection
     * @param <T>        the type of the candidates
     * @return the matching candidates
     */
    public <T> List<T> select(Class<T> type, Collection<T> candidates) {
      // A null or empty collection gives a new empty list without building a query.
      if (candidates == null || candidates.isEmpty()) return new ArrayList<>();
      // The query runs over the given candidates only, not over every stored object of the type.
      Query<T> query = this.pm.newQuery(type, candidates);
      // A null filter keeps every candidate, and a null ordering leaves the query's own order.
      if (this.filter != null) query.setFilter(this.filter);
      if (this.ordering != null) query.setOrdering(this.ordering);
      query.setNamedParameters(this.parameters);
      // The result is copied into a new list, which the caller may change.
      return new ArrayList<>(query.executeList());
    }
  }

  /**
   * @param db       the database
   * @param ordering a JDOQL ordering, for example "fragment ascending"
   * @return a predicate that keeps every object, in that order
   */
  public static Predicate predicateOrderBy(Database db, String ordering) {
    return new Predicate(db, null, ordering);
  }

  /**
   * @param db       the database
   * @param fragment the fragment of the locators wanted
   * @return a predicate keeping the locators for that fragment
   */
  public static Predicate predicateLocatorFragment(Database db, String fragment) {
    return new Predicate(db, "fragment == :frag", null).with("frag", fragment);
  }

  /**
   * @param db       the database
   * @param role     the content role of the xlinks wanted
   * @param archived whether to keep the archived xlinks too
   * @return a predicate keeping the locator links whose xlink has that content role
   */
  public static Predicate predicateLocatorForXLinkByContentRoleEquals(Database db, String role, boolean archived) {
    // With archived false, an xlink whose archived is null counts as not archived. For role
    // "Comment" this gives "xlink.contentRole == :r && (xlink.archived == null || xlink.archived
    // == false)".
    String filter = "xlink.contentRole == :r" + (archived ? "" : " && (xlink.archived == null || xlink.archived == false)");
    return new Predicate(db, filter, null).with("r", role);
  }

  /**
   * @param db    the database
   * @param email the email of the author
   * @param after the date after which the xlinks were created
   * @return a predicate keeping the locator links whose xlink that author created after that date
   */
  public static Predicate predicateXLinkForLocatorAuthorEmailDateAfter(Database db, String email, Date after) {
    // The comparison is strict: an xlink created exactly at the given date is left out.
    return new Predicate(db, "xlink.authorEmail == :email && xlink.created > :after", null)
        .with("email", email).with("after", after);
  }

  /**
   * @param db       the database
   * @param archived whether to keep the memberships of archived groups too
   * @return a predicate keeping the memberships of the member, of groups not archived unless asked, by group name
   */
  public static Predicate predicateMemberForGroupRegistered(Database db, boolean archived) {
    // A group with null flags, or flags without 'd', counts as not archived.
    return new Predicate(db, archived ? null : "(group.flags == null || group.flags.indexOf('d') < 0)", "group.name ascending");
  }
}
