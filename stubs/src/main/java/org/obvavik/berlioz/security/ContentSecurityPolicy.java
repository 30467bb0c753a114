// Small replacement of an outside library (berlioz security), written from its callers.
package org.obvavik.berlioz.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable Content-Security-Policy: directives and their sources, in the order they were set.
 *
 * <p>Its string form is the header value, such as "default-src 'self'; object-src 'none'".
 */
public final class ContentSecurityPolicy {

  /** Sources by directive, each a space-separated list. */
  private final Map<Directive, String> directives;

  private ContentSecurityPolicy(Map<Directive, String> directives) {
    this.directives = Collections.unmodifiableMap(new LinkedHashMap<>(directives));
  }

  /**
   * @return a builder that starts with this policy's directives
   */
  public Builder builder() {
    Builder builder = new Builder();
    builder.directives.putAll(this.directives);
    return builder;
  }

  /**
   * Adds a nonce to the sources of a directive.
   *
   * @param directive the directive, usually script-src
   * @param nonce     the nonce, as made by {@link NonceFactory}
   * @return a new policy with <code>'nonce-...'</code> added to that directive
   */
  public ContentSecurityPolicy withNonce(Directive directive, String nonce) {
    String source = "'nonce-" + nonce + "'";
    String sources = this.directives.get(directive);
    return builder().set(directive, sources == null ? source : sources + ' ' + source).build();
  }

  /**
   * @param directive the directive
   * @param value     its value, replacing any earlier one
   * @return a new policy with that directive set
   */
  public ContentSecurityPolicy withValue(Directive directive, String value) {
    return builder().set(directive, value).build();
  }

  /**
   * @return the header value: each directive and its sources, separated by "; "
   */
  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<Directive, String> e : this.directives.entrySet()) {
      if (out.length() > 0) out.append("; ");
      out.append(e.getKey());
      if (!e.getValue().isEmpty()) out.append(' ').append(e.getValue());
    }
    return out.toString();
  }

  /**
   * Builds a policy.
   */
  public static final class Builder {

    /** Sources by directive in the order set. */
    private final Map<Directive, String> directives = new LinkedHashMap<>();

    /**
     * Sets the sources of a directive, replacing earlier ones.
     *
     * @param directive the directive
     * @param sources   its sources separated by white space, such as "'self' data: *"
     * @return this builder
     */
    public Builder set(Directive directive, String sources) {
      this.directives.put(directive, sources.strip().replaceAll("\\s+", " "));
      return this;
    }

    /** @return the policy */
    public ContentSecurityPolicy build() {
      return new ContentSecurityPolicy(this.directives);
    }

  }

}
