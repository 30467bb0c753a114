package com.obvavik.service;

import com.obvavik.base.generator.GeneratorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The services of the server, found by HTTP method and path.
 *
 * <p>Services are looked up in the order they were registered: the first whose pattern matches
 * the path answers.
 */
public final class ServiceRegistry {

  /**
   * Lookups iterate over a snapshot, so load() can clear and refill the list while requests are
   * served without a lock. A lookup sees the list as it was when it began.
   */
  private final List<Service> services = new CopyOnWriteArrayList<>();

  /**
   * Adds a service.
   *
   * @param service The service.
   */
  public void register(Service service) {
    this.services.add(service);
  }

  /**
   * Removes every service.
   */
  public void clear() {
    this.services.clear();
  }

  /**
   * @return The number of services.
   */
  public int size() {
    return this.services.size();
  }

  /**
   * @param method The HTTP method, for example "GET" (HEAD is looked up as GET).
   * @param path   The path from the root of the web application, for example "/api/get-version".
   * @return The first service answering that method on that path, or <code>null</code>.
   */
  public Service get(String method, String path) {
    // A null method is left as is and matches no service, so the result is null.
    String m = "HEAD".equalsIgnoreCase(method) ? "GET" : method;
    for (Service s : this.services) {
      // The first match wins, so a narrow pattern has to be registered before a broader one that
      // also matches its paths.
      if (s.method().name().equalsIgnoreCase(m) && s.pattern().match(path)) return s;
    }
    return null;
  }

  /**
   * @param path The path from the root of the web application.
   * @return The HTTP methods of the services matching the path, empty if none does.
   */
  public Set<Service.HttpMethod> getMethods(String path) {
    // An EnumSet lists each method once and in declaration order, which gives a stable Allow
    // header.
    Set<Service.HttpMethod> methods = EnumSet.noneOf(Service.HttpMethod.class);
    for (Service s : this.services) {
      if (s.pattern().match(path)) methods.add(s.method());
    }
    return methods;
  }

  /**
   * Reads service definitions (a <code>services.xml</code> document), replacing the services held.
   *
   * @param in      The document.
   * @param factory The factory creating the generators.
   * @throws IOException If the document cannot be read or is not valid.
   */
  public void load(InputStream in, GeneratorFactory factory) throws IOException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Needed because the handler switches on the local name. Without namespace awareness a parser
    // may pass an empty local name, which matches no element.
    spf.setNamespaceAware(true);
    try {
      spf.newSAXParser().parse(in, new ServicesHandler10(this, factory));
    } catch (ParserConfigurationException | SAXException | RuntimeException ex) {
      throw new IOException("Unable to read the services: " + ex.getMessage(), ex);
    }
  }

}
