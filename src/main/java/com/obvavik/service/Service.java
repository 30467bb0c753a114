package com.obvavik.service;

import com.obvavik.base.generator.Generator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIPattern;

/**
 * A web service: the generator answering one HTTP method on the paths of a pattern, with the
 * parameters the service gives it.
 *
 * <p>Services are read from <code>WEB-INF/config/services.xml</code> and built with a
 * {@link Builder}.
 */
public final class Service {

  /** The HTTP methods a service answers. */
  public enum HttpMethod {
    /**
     * The registry compares these names with the request method ignoring case. HEAD has no
     * constant of its own and is looked up as GET.
     */
    GET, POST, PUT, PATCH, DELETE
  }

  private final URIPattern pattern;

  private final HttpMethod method;

  private final Generator generator;

  private final String resource;

  private final Map<String, String> parameters;

  private final List<String> tunnels;

  private final String cacheControl;

  private final String since;

  private final String deprecated;

  private final String obsolete;

  /**
   * Services are only created through Builder.build, and are not changed after that.
   */
  private Service(Builder b) {
    this.pattern = b.pattern;
    this.method = b.method;
    this.generator = b.generator;
    this.resource = b.resource;
    // The builder's map is copied into an insertion-ordered map. Later changes to the map handed
    // to the builder do not reach the service, and the parameters keep the order in which they
    // were declared.
    this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(b.parameters));
    // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null element, so
    // a tunnel without a prefix fails the build.
    this.tunnels = List.copyOf(b.tunnels);
    this.cacheControl = b.cacheControl;
    this.since = b.since;
    this.deprecated = b.deprecated;
    this.obsolete = b.obsolete;
  }

  /** @return The pattern of the paths the service answers. */
  public URIPattern pattern() {
    return this.pattern;
  }

  /** @return The HTTP method the service answers. */
  public HttpMethod method() {
    return this.method;
  }

  /** @return The generator; an obsolete service may have none. */
  public Generator generator() {
    return this.generator;
  }

  /** @return The ID of the resource, for example "get-version". */
  public String resource() {
    return this.resource;
  }

  /** @return The parameters the service gives its generator, by name. */
  public Map<String, String> parameters() {
    return this.parameters;
  }

  /**
   * @return The prefixes of tunnelled parameters: a request parameter named a prefix followed by a
   *         name reaches the generator under that name too.
   */
  public List<String> parameterTunnels() {
    return this.tunnels;
  }

  /** @return The Cache-Control header of the responses, or <code>null</code>. */
  public String cacheControl() {
    return this.cacheControl;
  }

  /** @return The version the service appeared in, or <code>null</code>. */
  public String since() {
    return this.since;
  }

  /** @return The version the service was deprecated in, or <code>null</code>. */
  public String deprecated() {
    return this.deprecated;
  }

  /** @return The version the service became obsolete in, or <code>null</code> if it is not. */
  public String obsolete() {
    return this.obsolete;
  }

  @Override
  public String toString() {
    // Used in the debug log when a service is registered. A service without a generator shows its
    // obsolete version instead of a class name.
    return this.method + " " + this.pattern + " -> "
        + (this.generator != null ? this.generator.getClass().getName() : "obsolete " + this.obsolete);
  }

  /**
   * Builds a service.
   */
  public static final class Builder {

    private final URIPattern pattern;

    private final HttpMethod method;

    private final Generator generator;

    private String resource;

    /**
     * Empty by default, so a service built without parameters gets an empty map, never null.
     */
    private Map<String, String> parameters = Map.of();

    /**
     * Empty by default, so parameterTunnels() never returns null.
     */
    private List<String> tunnels = List.of();

    private String cacheControl;

    private String since;

    private String deprecated;

    private String obsolete;

    /**
     * @param pattern   The pattern of the paths the service answers.
     * @param method    The HTTP method.
     * @param generator The generator; an obsolete service may have none.
     */
    public Builder(URIPattern pattern, HttpMethod method, Generator generator) {
      this.pattern = pattern;
      this.method = method;
      this.generator = generator;
    }

    /**
     * @param id The ID of the resource.
     * @return This builder.
     */
    public Builder resource(String id) {
      this.resource = id;
      return this;
    }

    /**
     * @param parameters The parameters the service gives its generator.
     * @return This builder.
     */
    public Builder parameters(Map<String, String> parameters) {
      // Only the reference is kept here. The map is copied at build(), so changes made to it
      // before then still count.
      this.parameters = parameters;
      return this;
    }

    /**
     * @param prefixes The prefixes of tunnelled parameters.
     * @return This builder.
     */
    public Builder parameterTunnels(List<String> prefixes) {
      this.tunnels = prefixes;
      return this;
    }

    /**
     * @param value The Cache-Control header of the responses.
     * @return This builder.
     */
    public Builder cacheControl(String value) {
      this.cacheControl = value;
      return this;
    }

    /**
     * @param version The version the service appeared in, or <code>null</code>.
     * @return This builder.
     */
    public Builder since(String version) {
      this.since = version;
      return this;
    }

    /**
     * @param version The version the service was deprecated in, or <code>null</code>.
     * @return This builder.
     */
    public Builder deprecated(String version) {
      this.deprecated = version;
      return this;
    }

    /**
     * @param version The version the service became obsolete in, or <code>null</code>.
     * @return This builder.
     */
    public Builder obsolete(String version) {
      this.obsolete = version;
      return this;
    }

    /**
     * @return The service.
     */
    public Service build() {
      return new Service(this);
    }
  }
}
