package com.obvavik.service;

import com.obvavik.Initialize;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.ws.RecentLogsEndpoint;
import com.obvavik.ws.URIEndpoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.w3c.dom.Element;

/**
 * The web application in an embedded Jetty, joined as its web.xml and services.xml say, on a copy
 * of its files with a manifest giving the version, and on the shared test database.
 *
 * <p>{@link #get(String, String)} goes through the whole dispatcher, licence step included.
 * {@link #behindLicence(String, String, Long, String...)} logs the member in and runs the
 * dispatcher's step after the licence ({@link ServiceServlet#handle}), as the program calls it
 * right after the licence step.
 */
public final class TestServer {

  /** The version in the manifest. */
  public static final String VERSION = "6.20-test";

  private static final String STEP = "X-Test-Behind-Licence";

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static URI base;

  private TestServer() {
  }

  private static synchronized URI base() throws Exception {
    if (base != null) return base;
    Path dir = newWebapp();
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext(dir.toString(), "/");
    context.setParentLoaderPriority(true);
    context.setThrowUnavailableOnStartupException(true);
    context.addFilter(new FilterHolder(new BehindLicence(dir)), "/*", EnumSet.of(DispatcherType.REQUEST));
    WebSocketServerContainerInitializer.configure(context, (servlets, container) -> {
      container.addEndpoint(RecentLogsEndpoint.class);
      container.addEndpoint(URIEndpoint.class);
    });
    server.setHandler(context);
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stop();
        try (Stream<Path> files = Files.walk(dir.getParent())) {
          files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
      } catch (Exception ex) {
        // stopping anyway
      }
    }));
    // The start-up listener (web.xml) goes on in a thread of its own: the server is ready when it is done
    for (long end = System.currentTimeMillis() + 120_000; !Initialize.initThread.isFinished() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
    if (!Initialize.initThread.isFinished() || Initialize.initThread.getFailMessage() != null) {
      throw new IllegalStateException("The start did not complete, see " + dir.resolve("WEB-INF/state/logs"));
    }
    base = server.getURI();
    return base;
  }

  /**
   * @return A new copy of the web application (in a folder of its own, without the state and
   *         documents of earlier runs) with a manifest giving the version, its database settings
   *         pointing at the shared test database.
   * @throws Exception If it cannot be copied or the test database cannot be made.
   */
  public static Path newWebapp() throws Exception {
    Path webapp = Path.of(System.getProperty("obvavik.webapp", "src/main/webapp"));
    Path dir = Files.createTempDirectory("obvavik-").resolve("webapp");
    try (Stream<Path> files = Files.walk(webapp)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        if (f.startsWith(webapp.resolve("WEB-INF/state")) || f.startsWith(webapp.resolve("ps"))) continue;
        Path to = dir.resolve(webapp.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(to);
        else Files.copy(f, to);
      }
    }
    Files.createDirectories(dir.resolve("META-INF"));
    Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: " + VERSION + "\n\n");
    Properties db = new Properties();
    TestDatabase fixture = TestDatabase.get();
    fixture.apply();
    for (String name : List.of("DatabaseType", "DBDriver", "DBURL", "LoginName", "LoginPassword")) {
      db.setProperty(name, DatabaseSettings.get(name));
    }
    Path sysconfig = dir.resolve("WEB-INF/sysconfig");
    try (OutputStream out = Files.newOutputStream(sysconfig.resolve("database-properties.xml"))) {
      db.storeToXML(out, fixture.name);
    }
    // Incoming mail on a port of its own, as other servers may run
    Properties global = new Properties();
    global.setProperty("mailPort", "0");
    try (OutputStream out = Files.newOutputStream(sysconfig.resolve("global-properties.xml"))) {
      global.storeToXML(out, null);
    }
    return dir;
  }

  /**
   * Starts the server if needed and points the settings at its web application again, as other
   * tests may have loaded settings from a folder of theirs.
   *
   * @return The folder of the web application (a copy of its files).
   * @throws Exception If the server cannot be started.
   */
  public static Path webapp() throws Exception {
    base();
    Settings.load(SettingsFile.GLOBAL, Settings.getServletContext().getRealPath("/"));
    return Path.of(Settings.getContextPath());
  }

  /**
   * @param path The path, e.g. "/ps/servlet/com.obvavik.Login".
   * @return Its address on the server, for a client of the test's own (with cookies).
   * @throws Exception If the server cannot be started.
   */
  public static URI uri(String path) throws Exception {
    return base().resolve(path);
  }

  /**
   * @param path   The path, e.g. "/api/get-version".
   * @param accept The media type asked for.
   * @return The response, through the whole dispatcher.
   * @throws Exception If the server cannot be started or reached.
   */
  public static HttpResponse<String> get(String path, String accept) throws Exception {
    return send(HttpRequest.newBuilder(base().resolve(path)).header("Accept", accept).GET());
  }

  /**
   * @param path   The path, e.g. "/ps/oauth/userinfo".
   * @param accept The media type asked for.
   * @param token  An OAuth access token, sent as a bearer token.
   * @return The response, through the whole program.
   * @throws Exception If the server cannot be started or reached.
   */
  public static HttpResponse<String> getWithToken(String path, String accept, String token) throws Exception {
    return send(HttpRequest.newBuilder(base().resolve(path)).header("Accept", accept).header("Authorization", "Bearer " + token).GET());
  }

  /**
   * @param path   The path, e.g. "/api/get-cpu-time".
   * @param accept The media type asked for.
   * @param member The id of the member logged in, <code>null</code> for nobody.
   * @param headers More request headers, as names and values.
   * @return The response of the dispatcher's step after the licence (of the servlet at a path
   *         outside /api/, which makes its own checks, its request past the licence step).
   * @throws Exception If the server cannot be started or reached.
   */
  public static HttpResponse<String> behindLicence(String path, String accept, Long member, String... headers) throws Exception {
    HttpRequest.Builder req = step(path, accept, member).GET();
    for (int i = 0; i < headers.length; i += 2) req.header(headers[i], headers[i + 1]);
    return send(req);
  }

  /**
   * @param path   The path with its parameters, e.g. "/api/create-hostalias?host=1&amp;name=x".
   * @param accept The media type asked for.
   * @param member The id of the member logged in, <code>null</code> for nobody.
   * @return The response of the dispatcher's step after the licence to a POST.
   * @throws Exception If the server cannot be started or reached.
   */
  public static HttpResponse<String> postBehindLicence(String path, String accept, Long member) throws Exception {
    return send(step(path, accept, member).POST(HttpRequest.BodyPublishers.noBody()));
  }

  /**
   * @param client A client of the test's own (with cookies, to keep a session).
   * @param req    A request to a servlet, on {@link #uri(String)}.
   * @param member The id of the member logged in.
   * @param body   How to read the response.
   * @param <T>    The type of the response body.
   * @return The response of the servlet, which makes its own checks, its request past the licence
   *         step.
   * @throws Exception If the server cannot be reached.
   */
  public static <T> HttpResponse<T> servlet(HttpClient client, HttpRequest.Builder req, Long member,
      HttpResponse.BodyHandler<T> body) throws Exception {
    return client.send(req.header(STEP, member.toString()).build(), body);
  }

  /**
   * Makes a new member and logs them in through Login.
   *
   * @param username The username of the new member.
   * @return The member, and a client (with cookies) whose session they are logged in.
   * @throws Exception If the member cannot be stored or the server reached.
   */
  public static Map.Entry<Member, HttpClient> loginNewMember(String username) throws Exception {
    Member member;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      member = Member.create(db);
      member.setUsername(username);
      member.setEmail(username + "@example.org");
      member.setCreated(new Date());
      member.setActivated(new Date());
      member.setPassword(SecurityUtils.encodeAndSaltPassword("Wq7%vR2!pL9z#Kx"));
      member = member.insert(db);
      tr.commit();
    }
    // The first post only starts the session (cookies must be on), the second logs in
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    HttpRequest login = HttpRequest.newBuilder(uri("/ps/servlet/com.obvavik.Login"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("login-username=" + username + "&login-password=Wq7%25vR2!pL9z%23Kx")).build();
    browser.send(login, HttpResponse.BodyHandlers.discarding());
    String body = browser.send(login, HttpResponse.BodyHandlers.ofString()).body();
    if (!body.contains("<status>success</status>")) throw new IllegalStateException("Login failed: " + body);
    return Map.entry(member, browser);
  }

  /**
   * @param cookies The cookies of a client that made a request to the server.
   * @return The anti-CSRF token of its session (the session cookie holds the session id and the
   *         node).
   */
  public static String antiCSRFToken(CookieManager cookies) {
    String session = cookies.getCookieStore().getCookies().get(0).getValue();
    return AntiCSRFToken.generateToken(session.replaceAll("\\..*", ""));
  }

  private static HttpRequest.Builder step(String path, String accept, Long member) throws Exception {
    return HttpRequest.newBuilder(base().resolve(path)).header("Accept", accept)
        .header(STEP, member == null ? "" : member.toString());
  }

  /**
   * @param body An XML response.
   * @return Its root element.
   * @throws Exception If it is not XML.
   */
  public static Element xml(String body) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  private static HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
    return CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Logs the member of the test header in and runs the dispatcher's step after the licence; a
   * servlet (with its own checks) answers the other paths, its request marked as past the licence
   * step with the program's own {@link PermissionManager#setPastLicence(boolean)}, cleared after
   * (Setup's is not: Setup shows the licence step itself).
   */
  private static final class BehindLicence implements Filter {

    private final ServiceRegistry registry = new ServiceRegistry();

    BehindLicence(Path webapp) throws IOException {
      try (InputStream in = Files.newInputStream(webapp.resolve("WEB-INF/config/services.xml"))) {
        this.registry.load(in, new GeneratorFactory());
      }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      HttpServletRequest req = (HttpServletRequest) request;
      String member = req.getHeader(STEP);
      if (member == null) {
        chain.doFilter(request, response);
        return;
      }
      if (!member.isEmpty()) req.getSession(true).setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, Long.valueOf(member));
      if (req.getRequestURI().startsWith("/api/")) {
        ServiceServlet.handle(this.registry, req, (HttpServletResponse) response);
        return;
      }
      // A servlet making its own permission check: its request is past the licence step, as the
      // dispatcher's step after the licence marks a service's; not Setup's, which shows that step
      PermissionManager.setPastLicence(!"/ps/servlet/com.obvavik.Setup".equals(req.getRequestURI()));
      try {
        chain.doFilter(request, response);
      } finally {
        PermissionManager.setPastLicence(false);
      }
    }
  }
}
