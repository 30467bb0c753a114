/*
 * Reads a services definition document through SAX and registers one Service in the
 * ServiceRegistry for each method element. Start events copy attributes into fields: resource sets
 * the URI pattern, cache control and id; parameter and parameter-tunnel accumulate; method sets
 * the HTTP method and version markers; generator creates an instance through the factory. The end
 * of a method element combines these fields into a Service and registers it. A services start
 * clears the registry. The fields carry state from one event to the next, so one instance serves
 * one parse at a time.
 */
package com.obvavik.service;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorFactory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class ServicesHandler10 extends DefaultHandler {

  /**
   * Static logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServicesHandler10.class);

  /**
   * Creates the generator instances
   */
  private final GeneratorFactory _factory;

  /**
   * Service Registry
   */
  private final ServiceRegistry _registry;

  /**
   * character content in elements
   */
  private final StringBuilder ch = new StringBuilder();

  /**
   * Service pattern
   */
  private transient URIPattern _pattern;

  /**
   * HTTP method
   */
  private transient Service.HttpMethod _method;

  /**
   * Cache control
   */
  private transient String _cachecontrol;

  /**
   * Resource ID
   */
  private transient String _resourceId;

  /**
   * Generator
   */
  private transient Generator _generator;

  /**
   * Parameters to add
   */
  private transient Map<String, String> _parameters;

  /**
   * Param prefixes tunnels
   */
  private transient List<String> _parametertunnels;

  /**
   * Elements in handled schema
   */
  private enum Element {
    GENERATOR,
    PARAMETER,
    PARAMETER_TUNNEL,
    METHOD,
    RESOURCE,
    SERVICES;

    private final String _name;

    private Element() {
      // Derives the XML name from the constant name, so PARAMETER_TUNNEL matches the element
      // "parameter-tunnel" and SERVICES matches "services".
      this._name = this.name().toLowerCase().replace('_', '-');
    }

    /**
     * Scans the constants one by one and compares their XML names case-sensitively; returns null
     * when no constant matches the local name.
     */
    public static Element get(String name) {
      for (Element element : values()) {
        if (element._name.equals(name))
          return element;
      }
      return null;
    }

    @Override
    public String toString() {
      return this._name;
    }

  } // END Element

  /**
   * Version markers read from the latest method start element. They stay set until that method
   * ends, which is why the generator check can see obsolete.
   */
  private String since = null;
  private String deprecated = null;
  private String obsolete = null;

  /**
   * Creates new handler for reading service definitions
   *
   * @param registry The registry the services are added to
   * @param factory  The factory used to create the generators
   */
  public ServicesHandler10(ServiceRegistry registry, GeneratorFactory factory) {
    this._registry = registry;
    this._factory = factory;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Clears the collected text at each start so that characters appended afterwards belong only
    // to this element.
    this.ch.setLength(0);
    Element element = Element.get(localName);
    switch (element) {
      case GENERATOR:
        // While the latest method start carried an obsolete attribute, no generator is created,
        // and _generator keeps the instance built for an earlier method.
        if (obsolete == null)
          this._generator = this._factory.getInstance(atts.getValue("class"));
        break;

      case PARAMETER:
        if (this._parameters == null) {
          this._parameters = new LinkedHashMap<>();
        }

        // LinkedHashMap keeps the declaration order. A repeated name replaces the earlier value
        // but keeps its first position.
        this._parameters.put(atts.getValue("name"), atts.getValue("value"));
        break;

      case PARAMETER_TUNNEL:
        if (this._parametertunnels == null) {
          this._parametertunnels = new LinkedList<>();
        }

        // Tunnel prefixes keep their document order, and duplicates are kept.
        this._parametertunnels.add(atts.getValue("prefix"));
        break;

      case METHOD:
        // The type is upper-cased before lookup, so "get" maps to GET. A value that matches no
        // constant makes valueOf throw IllegalArgumentException.
        this._method = Service.HttpMethod.valueOf(atts.getValue("type").toUpperCase());
        this.since = atts.getValue("since");
        this.deprecated = atts.getValue("deprecated");
        this.obsolete = atts.getValue("obsolete");
        break;

      case RESOURCE:
        this._pattern = new URIPattern(atts.getValue("path"));
        this._cachecontrol = atts.getValue("cache-control");
        this._resourceId = atts.getValue("id");
        break;

      case SERVICES:
        // Each services root empties the registry, so a parse replaces the registered services
        // instead of adding to them.
        this._registry.clear();
        break;
      default:
        break;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    Element element = Element.get(localName);
    switch (element) {
      case METHOD:
        // The resource id is passed even when null, while parameters, tunnels and cache control
        // are only set when present.
        Service.Builder builder = new Service.Builder(this._pattern, this._method, this._generator);
        builder.resource(this._resourceId);
        if (this._parameters != null) {
          builder.parameters(this._parameters);
        }
        if (this._parametertunnels != null) {
          builder.parameterTunnels(this._parametertunnels);
        }
        if (this._cachecontrol != null) {
          builder.cacheControl(this._cachecontrol);
        }

        builder.since(this.since);
        builder.deprecated(this.deprecated);
        builder.obsolete(this.obsolete);

        Service service = builder.build();
        LOGGER.debug("Registering {}", service);
        this._registry.register(service);
        // The pattern, method, generator and resource id are not reset here, so they carry over
        // to the next method; parameters, tunnels, cache control and the version markers do not.
        this._parameters = null;
        // Setting the collections to null rather than clearing them gives the next method fresh
        // ones and leaves the ones handed to the builder untouched by this handler.
        this._parametertunnels = null;
        this._cachecontrol = null;
        this.since = null;
        this.deprecated = null;
        this.obsolete = null;
      default:
        break;
    }
    this.ch.setLength(0);
  }

  @Override
  public void characters(char buf[], int pos, int len) {
    this.ch.append(buf, pos, len);
  }

}
