package com.obvavik.service;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionErrorID;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches requests to the services of <code>WEB-INF/config/services.xml</code>.
 *
 * <p>Each request goes through two steps, one right after the other:
 * {@link #checkLicence(ServiceRegistry, HttpServletRequest, HttpServletResponse)}, which refuses the
 * services guarded by a permission check when the licence is not valid, then
 * {@link #handle(ServiceRegistry, HttpServletRequest, HttpServletResponse)}, which runs the service.
 */
public final class ServiceServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServlet.class);

  /** Where the services are defined, in the web application. */
  public static final String SERVICES = "/WEB-INF/config/services.xml";

  /** The services, read at start. */
  private final transient ServiceRegistry registry = new ServiceRegistry();

  /**
   * Reads the services.
   *
   * @throws ServletException If they cannot be read.
   */
  @Override
  public void init() throws ServletException {
    // try-with-resources skips closing a null stream. The UnavailableException thrown inside the
    // try is not caught below and reaches the container as it is.
    try (InputStream in = getServletContext().getResourceAsStream(SERVICES)) {
      if (in == null) throw new UnavailableException("Missing " + SERVICES);
      this.registry.load(in, new GeneratorFactory());
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.error("Unable to load the services", ex);
      throw new UnavailableException("Unable to load the services: " + ex.getMessage());
    }
    LOGGER.info("{} services loaded", this.registry.size());
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The licence step sends its own error, so handle runs only when that step lets the request
    // through.
    if (checkLicence(this.registry, req, res)) handle(this.registry, req, res);
  }

  /**
   * The licence step: a service whose generator has a permission check may only run with a valid
   * licence.
   *
   * @param registry The services.
   * @param req      The request.
   * @param res      The response, which gets the licence error when refused.
   * @return <code>true</code> if the request may go on to
   *         {@link #handle(ServiceRegistry, HttpServletRequest, HttpServletResponse)}.
   */
  public static boolean checkLicence(ServiceRegistry registry, HttpServletRequest req, HttpServletResponse res) {
    Service service = registry.get(req.getMethod(), path(req));
    // Requests for missing, obsolete or unchecked services pass here. serve then answers them with
    // a 404, 405 or 410, or runs the service.
    if (service == null || service.obsolete() != null || service.generator() == null
        || !hasPermissionCheck(service.generator())) return true;
    // The licence is asked as Setup asks it: it does not depend on the generator's check, which is
    // only built in the next step (it may need the request's database and group)
    if (PermissionManager.isLicensed(new NoCheck())) return true;
    WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, PermissionErrorID.PRODUCT_KEY_INVALID);
    return false;
  }

  /**
   * The step after the licence: finds the service, builds the generator request (parameters,
   * database, group, URI and members as {@link Requires} asks), runs the generator's own permission
   * checks, processes and sends the output, or the error, as XML or JSON.
   *
   * @param registry The services.
   * @param req      The request.
   * @param res      The response.
   * @throws IOException If the response cannot be written.
   */
  public static void handle(ServiceRegistry registry, HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Only the services the licence step guards are past it: the others still ask it in their checks
    Service service = registry.get(req.getMethod(), path(req));
    // Reset in the finally block even when serve throws.
    PermissionManager.setPastLicence(service != null && service.generator() != null && hasPermissionCheck(service.generator()));
    try {
      serve(registry, req, res);
    } finally {
      PermissionManager.setPastLicence(false);
    }
  }

  private static void serve(ServiceRegistry registry, HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The measured time covers parameters, database work, permission checks and processing, not
    // the writing of the response.
    long start = System.currentTimeMillis();
    String path = path(req);
    Service service = registry.get(req.getMethod(), path);
    if (service == null) {
      Set<Service.HttpMethod> allowed = registry.getMethods(path);
      // 404 when no method matches the path. 405 with an Allow header when other methods do, e.g.
      // "GET, POST".
      if (allowed.isEmpty()) {
        WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.SERVICE_NOT_FOUND, "No service at " + path);
      } else {
        res.setHeader("Allow", allowed.stream().map(Enum::name).collect(Collectors.joining(", ")));
        WebRequest.sendError(req, res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, FrameworkErrorID.SERVICE_NOT_FOUND,
            req.getMethod() + " is not allowed on " + path);
      }
      return;
    }
    if (service.obsolete() != null) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_GONE, FrameworkErrorID.SERVICE_NOT_FOUND,
          path + " is obsolete since " + service.obsolete());
      return;
    }
    if (service.generator() == null) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.SERVICE_NOT_FOUND, "No generator for " + path);
      return;
    }
    // A deprecated service is still served, only marked with the header.
    if (service.deprecated() != null) res.setHeader("Deprecation", "true");

    Generator generator = service.generator();
    Class<?> type = generator.getClass();
    OutputType output = outputType(type.getAnnotation(Output.class), req);
    Requires requires = type.getAnnotation(Requires.class);
    GeneratorRequestBase greq = request(service, req, path);
    // The output is buffered, so an error found during processing can still replace it. Nothing is
    // written to the response until the end.
    StringWriter buffer = new StringWriter();
    GeneratorResponseBase gres = new GeneratorResponseBase(buffer, output);
    String etag = null;
    boolean notModified = false;
    int denied = 0;
    Database db = null;
    try {
      if (hasParameters(greq, requires, gres)) {
        boolean checked = hasPermissionCheck(generator);
        // A database is opened only for a generator with its own permission check, or when
        // Requires asks for a database, group, URI or member. Without one, prepare resolves
        // nothing.
        if (checked || requires != null && (requires.database() || requires.group() || requires.uri() || requires.member())) {
          db = Database.open();
          greq.setDatabase(db);
          greq.getTransaction();
        }
        // Permission checks run only when prepare succeeded. Otherwise its error stops the request
        // at the next test.
        if (prepare(greq, requires, gres) && checked) denied = denied(generator, greq, req);
        if (!gres.getStatus().isError() && denied == 0) {
          etag = etag(generator, greq, req, output);
          // An exact string comparison, so a list of tags or a weak tag in If-None-Match does not
          // match and the generator runs.
          notModified = etag != null && etag.equals(req.getHeader("If-None-Match"));
          if (!notModified) generator.process(greq, gres);
        }
      }
      gres.finish();
      // Commits only when there was no error and no denial. On the exception paths this line is
      // skipped, and the finally block ends their transaction with false.
      greq.endTransaction(!gres.getStatus().isError() && denied == 0);
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database for {}", path, ex);
      gres.setError(GeneratorStatus.UNAVAILABLE, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Database error in {}", path, ex);
      gres.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    } catch (GeneratorException | IOException | RuntimeException ex) {
      LOGGER.error("Error in {}", path, ex);
      // getMessage may be null, and String.valueOf turns that into "null" instead of failing.
      gres.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.UNSPECIFIED, String.valueOf(ex.getMessage()));
    } finally {
      try {
        greq.endTransaction(false);
      } catch (DatabaseException ex) {
        LOGGER.warn("Unable to end the transaction of {}", path, ex);
      }
      // Closed only after its transaction has been ended.
      if (db != null) db.close();
    }

    GeneratorStatus status = gres.getStatus();
    // Statistics are keyed by the generator's simple class name. A denial counts as a failure even
    // though the status is not an error.
    StatisticsCollector.getInstance().add(type.getSimpleName(), System.currentTimeMillis() - start,
        status.isError() || denied != 0);
    // Tested before the status, because a denial leaves the response status without an error.
    if (denied != 0) {
      WebRequest.sendError(req, res, denied, FrameworkErrorID.FAILED_PERMISSION_CHECK,
          denied == HttpServletResponse.SC_UNAUTHORIZED ? "Authentication required" : "Access forbidden");
      return;
    }
    if (status.isError()) {
      WebRequest.sendError(req, res, status.code(), gres.getErrorID(), gres.getMessage());
      return;
    }
    // ETag and Cache-Control are also sent with a 304.
    if (etag != null) res.setHeader("ETag", etag);
    if (service.cacheControl() != null) res.setHeader("Cache-Control", service.cacheControl());
    if (notModified) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }
    res.setStatus(status.code());
    // The encoding has to be set before getWriter() for the writer to use it.
    res.setContentType(output.mediaType());
    res.setCharacterEncoding("UTF-8");
    res.getWriter().write(buffer.toString());
  }

  /** @return The path of the request from the root of the web application, e.g. "/api/get-version". */
  private static String path(HttpServletRequest req) {
    String info = req.getPathInfo();
    // For example servlet path "/api" and path info "/get-version" give "/api/get-version". Path
    // info is null when the servlet path covers the whole path.
    return req.getServletPath() + (info != null ? info : "");
  }

  /**
   * @return Whether the generator has a permission check of its own: it is a {@link SingleCheck} or
   *         {@link MultipleCheck}, or its permission method is overridden and not marked
   *         <code>@ContentPermission(NoCheck.class)</code>.
   */
  private static boolean hasPermissionCheck(Generator generator) {
    // Generators of these types always count as checked, whatever their getPermissionCheck
    // declares.
    if (generator instanceof SingleCheck || generator instanceof MultipleCheck) return true;
    try {
      // getMethod also finds an inherited public method. If the declaring class is Generator, the
      // method is not overridden.
      Method m = generator.getClass().getMethod("getPermissionCheck", GeneratorRequest.class);
      ContentPermission permission = m.getAnnotation(ContentPermission.class);
      return m.getDeclaringClass() != Generator.class && (permission == null || permission.value() != NoCheck.class);
    } catch (NoSuchMethodException ex) {
      // Only reached if Generator has no public getPermissionCheck(GeneratorRequest).
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @return The type the request asks for if the generator can produce it, else XML if it can, else
   *         the first type it produces.
   */
  private static OutputType outputType(Output output, HttpServletRequest req) {
    // Without @Output a generator is taken to produce both XML and JSON.
    List<OutputType> allowed = output != null ? Arrays.asList(output.types()) : List.of(OutputType.XML, OutputType.JSON);
    OutputType asked = WebUtilities.getOutputType(req, null);
    if (asked != null && allowed.contains(asked)) return asked;
    // An @Output with no types makes get(0) throw IndexOutOfBoundsException.
    return allowed.contains(OutputType.XML) ? OutputType.XML : allowed.get(0);
  }

  /**
   * @return A request with, by rising precedence, the HTTP parameters, the tunnelled ones, those of
   *         the service and the variables of the path.
   */
  private static GeneratorRequestBase request(Service service, HttpServletRequest req, String path) {
    GeneratorRequestBase greq = new GeneratorRequestBase(req);
    if (!service.parameterTunnels().isEmpty()) {
      Map<String, String> tunnelled = new LinkedHashMap<>();
      for (Map.Entry<String, String> p : greq.getParameters().entrySet()) {
        for (String prefix : service.parameterTunnels()) {
          // Every matching prefix adds an entry, e.g. prefix "p." turns "p.id" into "id". With
          // overlapping prefixes, the later prefix's entry for the same name replaces the earlier
          // one.
          if (p.getKey().startsWith(prefix)) tunnelled.put(p.getKey().substring(prefix.length()), p.getValue());
        }
      }
      greq.putParameters(tunnelled);
    }
    greq.putParameters(service.parameters());
    // Put last so that path variables win over everything else, as the method comment states.
    greq.putParameters(service.pattern().resolve(path));
    return greq;
  }

  /**
   * @return <code>false</code> with the error set on the response if a required parameter is
   *         missing or empty.
   */
  private static boolean hasParameters(GeneratorRequestBase greq, Requires requires, GeneratorResponseBase gres) {
    for (String name : requires != null ? requires.parameters() : new String[0]) {
      if (greq.getParameter(name, (String) null) == null) {
        gres.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER, "The parameter '" + name + "' is required");
        return false;
      }
    }
    return true;
  }

  /**
   * Sets the authenticated member and resolves the group, URI and
   * member: the group by name (or ID), the URI by ID or path, the member by ID or username, the
   * authenticated member when no member is named.
   *
   * @return <code>false</code> with the error set on the response if something required is missing.
   */
  private static boolean prepare(GeneratorRequestBase greq, Requires requires, GeneratorResponseBase gres)
      throws DatabaseException {
    Database db = greq.getDatabase();
    Long authenticated = SecurityUtils.getAuthenticatedMemberId(greq.getHttpServletRequest());
    // The authenticated member is only loaded when a database is open.
    if (db != null && authenticated != null) greq.setAuthenticatedMember(DatabaseQuery.getMemberById(db, authenticated));
    // Without a database the group, URI and member are not resolved and the Requires checks are
    // skipped. A database is always opened when Requires asks for them.
    if (db == null) return true;
    String group = greq.getParameter(StandardParameters.group, (String) null);
    if (group != null) greq.setGroup(GroupRule.getGroup(db, group));
    String uri = greq.getParameter(StandardParameters.uri, (String) null);
    if (uri != null) {
      // For example "42" is looked up as an ID and "/docs/a.pdf" as a path.
      URI u = isId(uri) ? DatabaseQuery.getURIById(db, Long.valueOf(uri))
          : DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(), Settings.getDocumentPort(), uri);
      greq.setURI(u);
    }
    String member = greq.getParameter(StandardParameters.member, (String) null);
    if (member != null) {
      greq.setMember(MemberRule.getMember(db, member));
    } else {
      // When no member is named, the authenticated member is used, which is null for an anonymous
      // request.
      greq.setMember(greq.getAuthenticatedMember());
    }
    if (requires == null) return true;
    // Evaluation stops at the first missing item, so only its error is set.
    return required(requires.group(), group, greq.getGroup(), FrameworkErrorID.GROUP_REQUIRED, "group", gres)
        && required(requires.uri(), uri, greq.getURI(), FrameworkErrorID.URI_REQUIRED, "URI", gres)
        && required(requires.member(), member, greq.getMember(), FrameworkErrorID.MEMBER_REQUIRED, "member", gres);
  }

  /** Sets the error when something required is not there: 400 if it was not named, 404 if not found. */
  private static boolean required(boolean required, String named, Object found, FrameworkErrorID id, String what,
      GeneratorResponseBase gres) {
    if (!required || found != null) return true;
    if (named == null) gres.setError(GeneratorStatus.BAD_REQUEST, id);
    else gres.setError(GeneratorStatus.NOT_FOUND, id, "No " + what + " '" + named + "' found");
    return false;
  }

  private static boolean isId(String value) {
    // At most 18 digits always fits in a long, whose maximum has 19 digits, so Long.valueOf cannot
    // overflow here.
    return !value.isEmpty() && value.length() < 19 && value.chars().allMatch(Character::isDigit);
  }

  /**
   * Runs the generator's own permission checks (all of those of a {@link MultipleCheck}) for the
   * member who asks, without the licence (passed in the step before).
   *
   * @return 0 if they pass, else the HTTP status of the refusal: 401 for nobody logged in, 403.
   */
  private static int denied(Generator generator, GeneratorRequestBase greq, HttpServletRequest req)
      throws DatabaseException {
    List<PermissionCheck> checks = generator instanceof MultipleCheck multiple ? multiple.getPermissionChecks(greq)
        : List.of(generator.getPermissionCheck(greq));
    for (PermissionCheck check : checks) {
      // A fresh Permissions object for each check, so the logged-in state comes from the check
      // that failed.
      Permissions perm = new Permissions();
      if (!PermissionManager.evaluate(req, greq.getDatabase(), perm, check)) {
        // The first failing check decides the status, and later checks are not run.
        return perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
      }
    }
    return 0;
  }

  /**
   * @return The quoted entity tag of the output of a cacheable generator for a GET, which differs by
   *         output type, or <code>null</code>.
   */
  private static String etag(Generator generator, GeneratorRequestBase greq, HttpServletRequest req, OutputType output)
      throws DatabaseException {
    // req.getMethod() is "HEAD" for a HEAD request, so HEAD responses never get an ETag.
    if (!(generator instanceof Cacheable cacheable) || !"GET".equals(req.getMethod())) return null;
    String etag = cacheable.getETag(greq);
    // For example getETag "abc" with JSON output gives "\"abc-json\"", so XML and JSON responses
    // never share a tag.
    return etag != null ? '"' + etag + '-' + output.name().toLowerCase() + '"' : null;
  }

}
