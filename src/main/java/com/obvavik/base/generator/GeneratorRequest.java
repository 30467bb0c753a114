package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * What a generator reads: the parameters, the database and the group, URI and member that the
 * dispatcher resolved from the request (see {@link Requires}).
 *
 * <p>Typed parameters fall back to their default when the parameter is missing, empty or not of
 * the type.
 */
public interface GeneratorRequest {

  /**
   * @param name The name of the parameter.
   * @return The value of the parameter, or <code>null</code> if it is missing.
   */
  String getParameter(String name);

  /**
   * @param name The parameter.
   * @return The value of the parameter, or <code>null</code> if it is missing.
   */
  String getParameter(StandardParameters name);

  /**
   * @param name The name of the parameter.
   * @param def  The value if the parameter is missing or empty.
   * @return The value of the parameter or the default.
   */
  String getParameter(String name, String def);

  /**
   * @param name The parameter.
   * @param def  The value if the parameter is missing or empty.
   * @return The value of the parameter or the default.
   */
  String getParameter(StandardParameters name, String def);

  /**
   * @param name The name of the parameter.
   * @param def  The value if the parameter is missing, empty or not a number.
   * @return The value of the parameter as a number, or the default.
   */
  long getParameter(String name, long def);

  /**
   * @param name The parameter.
   * @param def  The value if the parameter is missing, empty or not a number.
   * @return The value of the parameter as a number, or the default.
   */
  long getParameter(StandardParameters name, long def);

  /**
   * @param name The name of the parameter.
   * @param def  The value unless the parameter is "true" or "false" (any case).
   * @return The value of the parameter as a boolean, or the default.
   */
  boolean getParameter(String name, boolean def);

  /**
   * @param name The parameter.
   * @param def  The value unless the parameter is "true" or "false" (any case).
   * @return The value of the parameter as a boolean, or the default.
   */
  boolean getParameter(StandardParameters name, boolean def);

  /**
   * @return All the parameters by name (a copy).
   */
  Map<String, String> getParameters();

  /**
   * @return The database of the request, or <code>null</code> if the service needs none.
   */
  Database getDatabase();

  /**
   * Returns the transaction of the request, begun on the first call. What is still uncommitted
   * when the generator ends is committed by the dispatcher if the response is not an error, and
   * rolled back otherwise.
   *
   * @return The transaction of the request.
   */
  Transaction getTransaction();

  /**
   * @return The group of the request, or <code>null</code>.
   */
  Group getGroup();

  /**
   * @return The member the request is about (the "member" of the service), or <code>null</code>.
   */
  Member getMember();

  /**
   * @return The URI of the request, or <code>null</code>.
   */
  URI getURI();

  /**
   * @return The member who made the request, or <code>null</code> if nobody is logged in.
   */
  Member getAuthenticatedMember();

  /**
   * @return The HTTP request, or <code>null</code> when the generator is not run for one.
   */
  HttpServletRequest getHttpServletRequest();

  /**
   * @param name The name of the HTTP header.
   * @return The value of the header, or <code>null</code>.
   */
  String getHeader(String name);

  /**
   * @return The body of the request as text, or <code>null</code> if there is none.
   * @throws IOException If the body cannot be read.
   */
  String getContent() throws IOException;

  /**
   * @return The body of the request as bytes, or <code>null</code> if there is none.
   * @throws IOException If the body cannot be read.
   */
  byte[] getData() throws IOException;

  /**
   * @param owner The object logging, usually the generator.
   * @return The logger for the class of the owner.
   */
  Logger getLogger(Object owner);

}
