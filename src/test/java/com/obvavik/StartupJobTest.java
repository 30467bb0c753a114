package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.service.TestServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/**
 * Job 1, start-up: the web application starts in the host with the start-up listener of its
 * web.xml on the shared test database, reaches its ready state and stops cleanly. It has classes of
 * its own, as a container gives each start of a web application: its stop ends what its start set
 * up, while the server of the other tests goes on.
 */
class StartupJobTest {

  @Test
  void startsThenStops() throws Exception {
    Path webapp = TestServer.newWebapp();
    // The start sets the cache folder for the whole JVM: the other tests' server keeps its own
    String ehcache = System.getProperty("obvavik.ehcache");
    try {
      // An updated installation, with its help folder: the start reads the version of the database
      Path update = Files.writeString(webapp.resolve("WEB-INF/sysconfig/update.txt"), "");
      Files.createDirectories(webapp.resolve("weborganic/help"));
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      WebAppContext context = new WebAppContext(webapp.toString(), "/");
      context.setParentLoaderPriority(false);
      context.setExtraClasspath(System.getProperty("java.class.path").replace(File.pathSeparatorChar, ','));
      context.setThrowUnavailableOnStartupException(true);
      server.setHandler(context);
      server.start();
      String monitor = "";
      try {
        // The monitor shows the progress of the start until it is done, then reaches the database
        HttpRequest req = HttpRequest.newBuilder(server.getURI().resolve("/ps/servlet/com.obvavik.DBMonitor")).build();
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
          monitor = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
          if (!monitor.contains("progress")) break;
        }
      } finally {
        server.stop();
      }
      assertTrue(monitor.contains("Connected to database and accessed a group OK"), monitor);
      assertFalse(Files.exists(update), "the database is at the current version");
      String logs;
      try (Stream<Path> files = Files.walk(webapp.resolve("WEB-INF/state/logs"))) {
        logs = files.filter(Files::isRegularFile).map(f -> {
          try {
            return Files.readString(f);
          } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
          }
        }).collect(Collectors.joining());
      }
      for (String done : new String[] {"Found database version 6.20", "Initializing cache", "Loaded ",
          "Incoming mail server started", "Publication update thread started", "Notification Thread Started",
          // the stop
          "Notification Thread Stopped", "Process threads stopped", "Completed flushing cache to disk",
          "Incoming mail server stopped"}) {
        assertTrue(logs.contains("[CDATA[" + done), done);
      }
      assertFalse(logs.contains("level=\"ERROR\""), logs);
      // The caches of the modules, kept on disk at the stop
      assertTrue(Files.exists(webapp.resolve("WEB-INF/state/cache/group-states.cache")));
      assertTrue(Files.exists(webapp.resolve("WEB-INF/state/cache/url-metadata.cache")));
    } finally {
      if (ehcache != null) System.setProperty("obvavik.ehcache", ehcache);
      try (Stream<Path> files = Files.walk(webapp.getParent())) {
        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
  }
}
