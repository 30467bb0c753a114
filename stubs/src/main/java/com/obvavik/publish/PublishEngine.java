// Stand-in for the publish engine, which cannot be had here: a small local HTTP server answering Publisher's requests.
package com.obvavik.publish;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the publish engine, the separate program that runs the publish scripts of a project
 * and keeps their output files per session, which cannot be had here. It is a small HTTP server on
 * localhost that answers what {@link Publisher} posts to <code>publishEngineUrl</code> (a path
 * ending with <code>/servlet/publisher</code>) with the messages that {@link PublishResponseHandler}
 * reads, and serves the output files under <code>/publish/session/</code> on the same prefix, where
 * {@link SessionFileRetriever} reads them.
 *
 * <p>It runs no script. A job started by <code>action=publish</code> is reported in progress at its
 * first <code>check</code> and complete at the next one, when it leaves one small text file in its
 * session folder (<code>session/[session id]/[target].txt</code>) telling what was asked;
 * <code>cancel</code> ends it. Every answer is made from the request and the job's state.
 *
 * <p>Start it with {@link #main(String[])}.
 */
public final class PublishEngine {

  /** The port the shipped settings point <code>publishEngineUrl</code> at. */
  public static final int DEFAULT_PORT = 8091;

  private final HttpServer server;

  /** Where the session folders are. */
  private final Path folder;

  /** The jobs started, by id. */
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();

  private PublishEngine(int port, Path folder) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.server.createContext("/", this::handle);
  }

  /**
   * Starts the stand-in: <code>java -cp target/classes com.obvavik.publish.PublishEngine [port] [folder]</code>.
   *
   * @param args The port (8091 by default) and the folder of the output files (a folder
   *             "obvavik-publish-engine" in the temporary folder by default).
   * @throws IOException If the port cannot be used.
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    Path folder = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("java.io.tmpdir"), "obvavik-publish-engine");
    PublishEngine engine = start(port, folder);
    System.out.println("Publish engine stand-in at " + engine.url() + ", output files in " + engine.folder);
  }

  /**
   * @param port   The port, 0 for any free one.
   * @param folder The folder of the output files.
   * @return The stand-in, running.
   * @throws IOException If the port cannot be used.
   */
  public static PublishEngine start(int port, Path folder) throws IOException {
    PublishEngine engine = new PublishEngine(port, folder);
    engine.server.start();
    return engine;
  }

  /**
   * @return The URL to set as <code>publishEngineUrl</code>.
   */
  public String url() {
    return "http://localhost:" + this.server.getAddress().getPort() + "/ps/servlet/publisher";
  }

  /**
   * Stops the stand-in.
   */
  public void stop() {
    this.server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int files = path.indexOf("/publish/session/");
    if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/servlet/publisher")) {
      Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String answer = answer(request);
      if (answer == null) send(exchange, 400, "text/plain", ("Unknown action or job: " + request.get("action")).getBytes(StandardCharsets.UTF_8));
      else send(exchange, 200, "application/xml;charset=utf-8", ("<response>" + answer + "</response>").getBytes(StandardCharsets.UTF_8));
    } else if ("GET".equals(exchange.getRequestMethod()) && files >= 0) {
      Path file = this.folder.resolve(path.substring(files + "/publish/".length())).normalize();
      if (file.startsWith(this.folder) && Files.isRegularFile(file)) send(exchange, 200, "text/plain;charset=utf-8", Files.readAllBytes(file));
      else send(exchange, 404, "text/plain", ("No file " + path).getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 404, "text/plain", ("Nothing at " + path).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** @return The messages answering the request, <code>null</code> if it names no action or job. */
  private String answer(Map<String, String> request) throws IOException {
    String action = request.getOrDefault("action", "");
    String id = request.get("ps-processId");
    if ("peek".equals(action) || "checkall".equals(action)) {
      StringBuilder all = new StringBuilder();
      for (Job job : this.jobs.values()) all.append(job.message(job.status, "Target " + esc(job.target) + ": " + job.status));
      return all.toString();
    }
    if (id == null) return null;
    if ("publish".equals(action)) {
      if (request.get("target") == null) return null;
      Job job = new Job(request);
      this.jobs.put(id, job);
      return job.message("start", "Started target " + esc(job.target) + " of " + esc(job.path));
    }
    Job job = this.jobs.get(id);
    if (job == null && ("check".equals(action) || "cancel".equals(action))) {
      return "<publish><type>error</type><jobid>" + esc(id) + "</jobid><message>No job " + esc(id) + "</message></publish>";
    }
    if ("cancel".equals(action)) {
      this.jobs.remove(id);
      return job.message("cancel", "Cancelled target " + esc(job.target));
    }
    if (!"check".equals(action)) return null;
    if ("start".equals(job.status)) {
      job.status = "in-progress";
      return job.message("in-progress", "Running target " + esc(job.target));
    }
    this.jobs.remove(id);
    String output = write(job);
    return job.message("info", "<publisherPath>" + esc(output) + "</publisherPath>")
        + job.message("complete", "Completed target " + esc(job.target) + ": " + esc(output));
  }

  /** Writes the output file of a job; returns its path under the folder. */
  private String write(Job job) throws IOException {
    String path = "session/" + safe(job.session) + "/" + safe(job.target) + ".txt";
    StringBuilder text = new StringBuilder("Job " + job.id + ": target " + job.target + " of " + job.path
        + " in group " + job.group + " for " + job.user + "\n");
    job.request.forEach((name, value) -> {
      if (name.startsWith("ps-param-")) text.append(name.substring(9)).append('=').append(value).append('\n');
    });
    Path file = this.folder.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    return path;
  }

  private static Map<String, String> form(String body) {
    Map<String, String> parameters = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      String[] nv = pair.split("=", 2);
      if (!nv[0].isEmpty()) parameters.merge(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "", (a, b) -> a + "," + b);
    }
    return parameters;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** A name made from a request that stays one plain path segment. */
  private static String safe(String name) {
    String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
    return s.isEmpty() || s.matches("\\.+") ? "_" : s;
  }

  private static String esc(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** A job: what its publish request asked and how far it went. */
  private static final class Job {

    final Map<String, String> request;
    final String id;
    final String target;
    final String user;
    final String group;
    final String path;
    final String session;
    final String started;
    String status = "start";

    Job(Map<String, String> request) {
      this.request = request;
      this.id = request.get("ps-processId");
      this.target = request.get("target");
      this.user = request.get("ps-username");
      this.group = request.get("ps-groupName");
      this.path = request.getOrDefault("ps-uriPath", request.get("ps-groupFolder"));
      this.session = request.getOrDefault("ps-jsessionid", this.id);
      this.started = request.getOrDefault("ps-started", String.valueOf(System.currentTimeMillis()));
    }

    /** A message about the job, its text XML. */
    String message(String type, String text) {
      StringBuilder xml = new StringBuilder("<publish>");
      element(xml, "type", type);
      element(xml, "jobid", this.id);
      element(xml, "groupid", this.request.get("ps-groupId"));
      element(xml, "group", this.group);
      element(xml, "username", this.user);
      element(xml, "started", this.started);
      element(xml, "uripath", this.path);
      element(xml, "target", this.target);
      if ("in-progress".equals(type)) element(xml, "progress", "50");
      return xml.append("<message>").append(text).append("</message></publish>").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
      if (value != null) xml.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }
  }
}
