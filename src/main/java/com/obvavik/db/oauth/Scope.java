package com.obvavik.db.oauth;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The scopes an OAuth client can be granted.
 */
public enum Scope {

  /** Access to all the services the member can use. */
  ALL("all"),

  /** OpenID Connect: an ID token is issued. */
  OPENID("openid"),

  /** OpenID Connect: the member's profile claims. */
  PROFILE("profile"),

  /** OpenID Connect: the member's email claims. */
  EMAIL("email"),

  /** A scope value this server does not support. */
  UNKNOWN("");

  private final String value;

  Scope(String value) {
    this.value = value;
  }

  /** @return the value of the scope in requests */
  public String value() {
    return this.value;
  }

  /**
   * @param scope scope values separated by spaces or commas
   * @return the scopes, including {@link #UNKNOWN} if any value is not supported
   */
  public static Set<Scope> fromDelimitedString(String scope) {
    // An EnumSet drops repeats and iterates in declaration order, so joined results come out in
    // that order whatever the request order.
    Set<Scope> scopes = EnumSet.noneOf(Scope.class);
    if (scope == null) return scopes;
    // Trimming first keeps leading spaces from producing an empty first token.
    for (String v : scope.trim().split("[\\s,]+")) {
      // A leading comma still yields an empty token, as in ",openid".
      if (v.isEmpty()) continue;
      Scope found = UNKNOWN;
      for (Scope s : values()) {
        // Matching is exact and case-sensitive, so "OpenID" becomes UNKNOWN.
        if (s != UNKNOWN && s.value.equals(v)) found = s;
      }
      scopes.add(found);
    }
    return scopes;
  }

  /**
   * @param delimiter the text between values
   * @param scopes    the scopes
   * @return the values of the scopes joined by the delimiter
   */
  public static String join(String delimiter, Set<Scope> scopes) {
    // UNKNOWN has no value, so it is left out rather than adding an empty entry between
    // delimiters.
    return scopes.stream().filter(s -> s != UNKNOWN).map(Scope::value).collect(Collectors.joining(delimiter));
  }

  /**
   * @param requested the scopes requested
   * @param allowed   the scopes allowed; {@link #ALL} allows every supported scope
   * @return the requested scopes that are allowed
   */
  public static Set<Scope> filterScopes(Set<Scope> requested, Set<Scope> allowed) {
    Set<Scope> scopes = EnumSet.noneOf(Scope.class);
    for (Scope s : requested) {
      // ALL in the allowed set lets any requested supported scope through, ALL included; UNKNOWN
      // is always dropped.
      if (s != UNKNOWN && (allowed.contains(s) || allowed.contains(ALL))) scopes.add(s);
    }
    return scopes;
  }
}
