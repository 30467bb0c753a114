package com.obvavik.base.organization;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The security configuration of the organization, the element <code>security</code> of its
 * configuration:
 *
 * <pre>{@code
 * <security>
 *   <login groups="acme-staff" projects="acme"/>
 *   <tokens><token type="reset_password" expiration="PT12H"/></tokens>
 *   <members><email domain="example.org"/><email domain="*.example.net"/></members>
 * </security>
 * }</pre>
 *
 * <p>Login groups and projects are comma-separated names; expirations are ISO 8601 durations;
 * the email domains (lower case) are those new members' emails must have, any if none.
 */
public final class SecurityConfig {

  /**
   * The kinds of tokens sent to members, with their default expiration.
   */
  public enum TokenType {

    /** The token to activate a new account. */
    ACTIVATE_MEMBER(Duration.ofDays(7)),

    /** The token to reset a password. */
    RESET_PASSWORD(Duration.ofDays(1));

    private final Duration expiration;

    TokenType(Duration expiration) {
      this.expiration = expiration;
    }

    /** @return The name used in the configuration, e.g. "reset_password" */
    @Override
    public String toString() {
      // Type names are upper-cased when read, so "reset_password" in the file matches
      // RESET_PASSWORD.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final List<String> loginGroups;
  private final List<String> loginProjects;
  private final Map<TokenType, Duration> tokens = new EnumMap<>(TokenType.class);
  private final List<String> emailDomains = new ArrayList<>();

  /**
   * @param security The element <code>security</code>, <code>null</code> for the defaults
   * @throws IllegalArgumentException If a token type or expiration is invalid
   */
  SecurityConfig(Element security) {
    Element login = OrganizationManager.child(security, "login");
    this.loginGroups = names(OrganizationManager.attribute(login, "groups"));
    this.loginProjects = names(OrganizationManager.attribute(login, "projects"));
    // Every type gets its default first. A listed type overrides it, and a type listed twice keeps
    // the last value.
    for (TokenType type : TokenType.values()) this.tokens.put(type, type.expiration);
    for (Element token : OrganizationManager.children(OrganizationManager.child(security, "tokens"), "token")) {
      // String.valueOf turns a missing type into "null", which valueOf rejects with
      // IllegalArgumentException. A missing expiration likewise fails to parse and is reported for
      // that type.
      String type = String.valueOf(OrganizationManager.attribute(token, "type"));
      try {
        this.tokens.put(TokenType.valueOf(type.toUpperCase(Locale.ROOT)),
            Duration.parse(String.valueOf(OrganizationManager.attribute(token, "expiration"))));
      } catch (DateTimeParseException ex) {
        throw new IllegalArgumentException("Invalid expiration for token "+type, ex);
      }
    }
    for (Element email : OrganizationManager.children(OrganizationManager.child(security, "members"), "email")) {
      String domain = OrganizationManager.attribute(email, "domain");
      // Domains are only lower-cased, with no format check. Duplicates are kept.
      if (domain != null) this.emailDomains.add(domain.toLowerCase(Locale.ROOT));
    }
  }

  private static List<String> names(String list) {
    List<String> names = new ArrayList<>();
    if (list != null) {
      // Blank entries are dropped and names trimmed: " a, ,b " gives [a, b].
      for (String name : list.split(",")) {
        if (!name.isBlank()) names.add(name.trim());
      }
    }
    return Collections.unmodifiableList(names);
  }

  /**
   * @return The groups whose members may log in, any if empty
   */
  public List<String> getLoginGroups() {
    return this.loginGroups;
  }

  /**
   * @return The projects whose members may log in, any if empty
   */
  public List<String> getLoginProjects() {
    return this.loginProjects;
  }

  /**
   * @return How long each kind of token lasts
   */
  public Map<TokenType, Duration> getTokenExpirations() {
    // A read-only view in the declaration order of TokenType.
    return Collections.unmodifiableMap(this.tokens);
  }

  /**
   * @return The email domains allowed for new members (such as "example.org" or "*.example.org"),
   *         any if empty
   */
  public List<String> getEmailDomains() {
    return Collections.unmodifiableList(this.emailDomains);
  }
}
