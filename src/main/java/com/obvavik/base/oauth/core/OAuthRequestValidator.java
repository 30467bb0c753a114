package com.obvavik.base.oauth.core;

import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks an OAuth 2 request against constraints, in the order they were added; the first one
 * broken is thrown.
 */
public final class OAuthRequestValidator {

  /** A rule that a request must meet. */
  public interface Constraint {

    /**
     * @param req The request.
     * @throws OAuthException If the request breaks the rule.
     */
    void validate(OAuthRequest req) throws OAuthException;

  }

  private final List<Constraint> constraints = new ArrayList<>();

  /**
   * @param constraints The constraints to check.
   */
  public OAuthRequestValidator(Constraint... constraints) {
    // Constraints given here are checked before any added by the methods below.
    this.constraints.addAll(Arrays.asList(constraints));
  }

  /** @return A validator without constraints yet. */
  public static OAuthRequestValidator create() {
    return new OAuthRequestValidator();
  }

  /**
   * @param methods The HTTP methods allowed.
   * @return This validator, which now refuses other methods with <code>invalid_request</code>.
   */
  public OAuthRequestValidator acceptsMethod(String... methods) {
    this.constraints.add(req -> {
      // The comparison is case-sensitive: "post" does not match "POST".
      String method = req.servletRequest().getMethod();
      if (!Arrays.asList(methods).contains(method))
        throw OAuthException.newInvalidRequest("Unsupported method " + method);
    });
    return this;
  }

  /**
   * Parameters must be given, and once only (RFC 6749 section 3.1).
   *
   * @param parameters The parameters required.
   * @return This validator, which now refuses a request missing or repeating any of them with
   *         <code>invalid_request</code>.
   */
  public OAuthRequestValidator requires(OAuthParameter... parameters) {
    this.constraints.add(req -> {
      for (OAuthParameter p : parameters) {
        // Values may come from the query or the form body, and both count toward a repeat.
        String[] values = req.servletRequest().getParameterValues(p.name());
        // An empty first value counts as missing, and this is checked before repetition: "", "x"
        // is reported as missing.
        if (values == null || Strings.isEmpty(values[0]))
          throw OAuthException.newInvalidRequest("Missing " + p + " parameter value");
        if (values.length > 1)
          throw OAuthException.newInvalidRequest("Repeated " + p + " parameter");
      }
    });
    return this;
  }

  /**
   * @return This validator, which now refuses a request without both a client identifier and a
   *         client secret with <code>invalid_client</code>.
   */
  public OAuthRequestValidator isAuthenticated() {
    // Either source of credentials is accepted, the Basic header or the parameters.
    this.constraints.add(req -> {
      if (Strings.isEmpty(req.getClientId()) || Strings.isEmpty(req.getClientSecret()))
        throw OAuthException.error(OAuthErrorType.invalid_client, "Missing client credentials");
    });
    return this;
  }

  /**
   * @param req The request.
   * @throws OAuthException The first constraint the request breaks.
   */
  public void validate(OAuthRequest req) throws OAuthException {
    // The first constraint to throw ends the check; those after it do not run.
    for (Constraint c : this.constraints) {
      c.validate(req);
    }
  }

}
