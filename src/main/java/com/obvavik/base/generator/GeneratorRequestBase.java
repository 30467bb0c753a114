package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator request holding its parameters, database, group, URI and members, and optionally
 * the HTTP request it comes from.
 *
 * <p>The dispatcher builds one from the HTTP request, adds the parameters of the service and of
 * the matched path with {@link #putParameters(Map)}, sets the database and the group, URI and
 * members it resolved, runs the generator, then ends the transaction with
 * {@link #endTransaction(boolean)}. Without an HTTP request (a generator called by another part
 * of the program) the servlet accessors return <code>null</code>.
 */
public class GeneratorRequestBase implements GeneratorRequest {

  /** The HTTP request, if any. */
  private final HttpServletRequest request;

  /**
   * The maps of parameters, the last put first; they are read when a parameter is asked for, so
   * a value added to a map after it was put is seen.
   */
  private final List<Map<String, String>> parameters = new ArrayList<>();

  private Database database;

  private Transaction transaction;

  private Group group;

  private URI uri;

  private Member member;

  private Member authenticated;

  /**
   * A request with no HTTP request and no parameters.
   */
  public GeneratorRequestBase() {
    // The parameter list stays empty, so every lookup gives null or the default.
    this.request = null;
  }

  /**
   * A request with the parameters of the HTTP request (the first value of each).
   *
   * @param request The HTTP request.
   */
  public GeneratorRequestBase(HttpServletRequest request) {
    this.request = request;
    Map<String, String> params = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
      // Only the first value of a repeated parameter is kept. Names with no value are skipped.
      if (p.getValue().length > 0) params.put(p.getKey(), p.getValue()[0]);
    }
    // Put first, the HTTP parameters have the lowest precedence.
    this.parameters.add(params);
  }

  // Parameters
  // ----------------------------------------------------------------------------------------------

  @Override
  public String getParameter(String name) {
    // Searched from the last map put, so later maps override earlier ones. The first non-null
    // value wins, so an empty string in a later map hides an earlier value.
    for (int i = this.parameters.size() - 1; i >= 0; i--) {
      String value = this.parameters.get(i).get(name);
      if (value != null) return value;
    }
    return null;
  }

  @Override
  public String getParameter(StandardParameters name) {
    return getParameter(name.getName());
  }

  @Override
  public String getParameter(String name, String def) {
    String value = getParameter(name);
    // Empty counts as missing. Since an empty later value hides an earlier one, the default is
    // returned rather than that earlier value.
    return value == null || value.isEmpty() ? def : value;
  }

  @Override
  public String getParameter(StandardParameters name, String def) {
    return getParameter(name.getName(), def);
  }

  @Override
  public long getParameter(String name, long def) {
    String value = getParameter(name);
    // Surrounding spaces are trimmed, so " 12 " gives 12. An empty value, a non-number or a value
    // beyond the range of a long gives the default.
    if (value == null) return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public long getParameter(StandardParameters name, long def) {
    return getParameter(name.getName(), def);
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String value = getParameter(name);
    // A null value fails both tests. Anything but "true" or "false", such as "yes" or "1", gives
    // the default.
    if ("true".equalsIgnoreCase(value)) return true;
    if ("false".equalsIgnoreCase(value)) return false;
    return def;
  }

  @Override
  public boolean getParameter(StandardParameters name, boolean def) {
    return getParameter(name.getName(), def);
  }

  @Override
  public Map<String, String> getParameters() {
    Map<String, String> all = new LinkedHashMap<>();
    // Merged first to last, so later maps overwrite earlier ones, the same precedence as
    // getParameter. The map returned is new, so changing it does not change the request.
    for (Map<String, String> p : this.parameters) all.putAll(p);
    return all;
  }

  /**
   * Adds parameters; they take precedence over those put before. The map is kept, not copied.
   *
   * @param params The parameters by name.
   */
  public void putParameters(Map<String, String> params) {
    // The map must not be null: every later lookup calls get on each map.
    this.parameters.add(params);
  }

  // Database
  // ----------------------------------------------------------------------------------------------

  @Override
  public Database getDatabase() {
    return this.database;
  }

  /**
   * @param database The database of the request.
   */
  public void setDatabase(Database database) {
    this.database = database;
  }

  /**
   * @throws IllegalStateException If there is no database or the transaction cannot begin.
   */
  @Override
  public Transaction getTransaction() {
    if (this.transaction == null) {
      // Begun only when a generator asks, so a request without a database fails only if a
      // transaction is wanted.
      if (this.database == null) throw new IllegalStateException("No database for this request");
      Transaction tx = new Transaction(this.database);
      try {
        tx.begin();
      } catch (StartTransactionException ex) {
        // Wrapped unchecked because the interface method declares no checked exception.
        throw new IllegalStateException(ex.getMessage(), ex);
      }
      // Stored only after begin succeeds, so a failed begin leaves the field null and the next
      // call tries again.
      this.transaction = tx;
    }
    return this.transaction;
  }

  /**
   * Ends the transaction of the request if one was begun: commits what is left when asked to, and
   * rolls back anything still active.
   *
   * @param commit Whether to commit (the response is not an error).
   * @throws CommitTransactionException If the commit fails (the work is rolled back).
   */
  public void endTransaction(boolean commit) throws CommitTransactionException {
    if (this.transaction == null) return;
    try {
      if (commit) this.transaction.commit();
    } finally {
      // Runs whether the commit was skipped, succeeded or threw. Clearing the field makes a later
      // getTransaction begin a new transaction.
      this.transaction.abort();
      this.transaction = null;
    }
  }

  // Resolved objects
  // ----------------------------------------------------------------------------------------------

  @Override
  public Group getGroup() {
    return this.group;
  }

  /**
   * @param group The group of the request.
   */
  public void setGroup(Group group) {
    this.group = group;
  }

  @Override
  public URI getURI() {
    return this.uri;
  }

  /**
   * @param uri The URI of the request.
   */
  public void setURI(URI uri) {
    this.uri = uri;
  }

  @Override
  public Member getMember() {
    return this.member;
  }

  /**
   * @param member The member the request is about.
   */
  public void setMember(Member member) {
    this.member = member;
  }

  @Override
  public Member getAuthenticatedMember() {
    return this.authenticated;
  }

  /**
   * @param member The member who made the request, <code>null</code> if nobody is logged in.
   */
  public void setAuthenticatedMember(Member member) {
    this.authenticated = member;
  }

  // HTTP
  // ----------------------------------------------------------------------------------------------

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return this.request;
  }

  @Override
  public String getHeader(String name) {
    return this.request != null ? this.request.getHeader(name) : null;
  }

  /**
   * Reads the body in the character encoding of the request, UTF-8 if it gives none.
   */
  @Override
  public String getContent() throws IOException {
    byte[] data = getData();
    if (data == null) return null;
    // The request is not null here, because getData returns null when there is no HTTP request.
    String encoding = this.request.getCharacterEncoding();
    return new String(data, encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
  }

  @Override
  public byte[] getData() throws IOException {
    if (this.request == null) return null;
    // Null only when there is no HTTP request. An empty body reads as an empty array. The stream
    // is closed once read.
    try (InputStream in = this.request.getInputStream()) {
      return in.readAllBytes();
    }
  }

  @Override
  public Logger getLogger(Object owner) {
    // Named after the owner's runtime class, so a subclass logs under its own name.
    return LoggerFactory.getLogger(owner.getClass());
  }

}
