package com.obvavik;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.comment.ReminderThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;
import com.obvavik.mail.IncomingMailHandler;
import com.obvavik.mail.IncomingMailServer;
import com.obvavik.publish.PublishScheduler;
import com.obvavik.publisher.utils.FilesCleanerThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.help.HelpIndexVersion;
import com.obvavik.search.help.HelpIndexingThread;
import com.obvavik.thread.BackgroundThreadsManager;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.ehcache.CacheManager;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up and shutdown listener for ObvaVik.
 *
 */
public final class Initialize implements ServletContextListener {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Initialize.class);

  /**
   * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
   */
  private static final int TOKEN_PURGE_PERIOD = 1000 * 60 * 60 * 24;

  /**
   * Thread used to initialise all the content including indexes.
   */
  public static InitializeThread initThread = null;


  /**
   * Scheduler used for background token purge job.
   */
  private final static ScheduledExecutorService purgeScheduler = Executors.newScheduledThreadPool(1);

  /**
   * Start-up listener for ObvaVik.
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Only runtime failures are caught; they are recorded on Database so later requests can report
    // the start-up error.
    try {
      ServletContext context = event.getServletContext();

      // Location of the ehcache store
      System.setProperty("obvavik.ehcache",
          new File(context.getRealPath("/"), "WEB-INF/state/cache/ehcache").getPath());

      // Initialise other variables from properties.
      Settings.init(context, true);

      // Start an initialisation thread
      initThread = new InitializeThread(context);
      // Content and index set-up runs on its own thread so the context can finish starting;
      // DBMonitor polls its state.
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(initThread);

    } catch(RuntimeException e) {
      LOGGER.error("Failed to initialize ObvaVik", e);
      Database.setError("Failed to initialize ObvaVik: "+e.getMessage());
    }
  }

  /**
   * Start the background threads.
   *
   * @param context The Servlet context
   */
  public static void startBackgroundThreads(ServletContext context) {

    BackgroundThreadsManager bm = BackgroundThreadsManager.getInstance();

    // The changes monitor
    ChangesManager.registerListener(UpdateQueue.singleton());
    // The listener is registered before the update thread starts so no change events are missed.
    bm.start(new UpdateThread());

    // The scheduler
    PublishScheduler.reloadAllEvents(new File(context.getRealPath("/WEB-INF")));
    bm.start(PublishScheduler.getInstance().getThread());

    // If the property is set to false, do not start it
    if (!"false".equals(GlobalSettings.getString("notifyProcess", "true"))) {
      // Runs unless the property is exactly "false"; any other value, or none, starts it.
      bm.start(new NotificationThread());
    }

    // Only started if the property is set and not false
    if (!"false".equals(GlobalSettings.getString("reminderNotification", "false"))) {
      // Defaults to "false", so it only starts when the property is set to something other than
      // "false".
      bm.start(new ReminderThread());
    }
  }

  /**
   * Schedule the purge of persistent tokens once a day at 3am.
   */
  public static void schedulePersistentTokenPurgeThread() {
    // Calculate which time to start tasks
    long start = java.time.LocalDateTime.of(LocalDate.now(), LocalTime.of(3, 0)).atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli();
    long now = System.currentTimeMillis();
    // If 3am today has passed, the first run moves to 3am tomorrow; at 10am the delay is 17 hours.
    if (start < now) {
      start += TOKEN_PURGE_PERIOD;
    }

    // Fixed rate uses a fixed 24-hour period, so across daylight-saving changes the run drifts
    // from 3am local time.
    purgeScheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), start - now, TOKEN_PURGE_PERIOD, TimeUnit.MILLISECONDS);
  }

  /**
   * ObvaVik supports different types of databases. Before running JDO, we need to create a package.jdo file in the
   * classes folder that describes our persistent classes.
   *
   * <p>If a package.jdo file already exists, it is used, rather than the one built into the war file.
   *
   * <p>If a package.jdo file does not exist, then it is created using the package-[dbtype].jdo resource
   * that matches the <code>dbtype</code>.
   *
   * @param dbtype   The name of the database type (expects MySQL, PostgresSQL, or other)
   * @param folder   The folder name to save the package jdo in
   * @param context  The ServletContext the context as a whole.
   */
  public static void checkForJDOPackageFile(String dbtype, String folder,
      ServletContext context) {

    // Normalize the dbtype name
    if ("MySQL".equals(dbtype)||"PostgreSQL".equals(dbtype)||Strings.isEmpty(dbtype)) {
      // MySQL, PostgreSQL and an empty type all map to the mysql resource; any other type is
      // lower-cased to pick its own file.
      dbtype="mysql";
    }else {
      dbtype=dbtype.toLowerCase();
    }

    // Now get the JDO resource for that database type
    InputStream pckFile = Initialize.class.getResourceAsStream(
        folder+"/package-"+dbtype+".jdo");

    try {
      // An empty or missing resource is treated as not found.
      if (pckFile != null && pckFile.available() > 0) {

        String dir = new File(context.getRealPath("/"), "WEB-INF/classes"+folder).getPath();
        File currentDir = new File(dir);
        if(!currentDir.exists() && !currentDir.mkdirs())
          throw new IllegalArgumentException("Failed to create folder "+folder);

        File currentfile = new File(currentDir, "package.jdo");
        // The file already exists don't do anything
        if (currentfile.exists()) return;

        if (!currentfile.createNewFile())
          throw new IllegalArgumentException("Failed to create new package file "+folder+"/package.jdo");
        // Otherwise copy it across
        FileOutputStream fos = new FileOutputStream(currentfile);
        try {
          int bufferSize = 4096;
          byte[] buffer = new byte[bufferSize];
          int read = 0;
          while ((read = pckFile.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
          }
        } finally {
          fos.close();
        }
      } else {
        // Failures are raised as unchecked exceptions so the caller's start-up stops rather than
        // running without a JDO mapping.
        throw new IllegalArgumentException("Failed to locate package file "+folder+"/package-"+dbtype+".jdo");
      }
    } catch(IOException ex) {
      // There was a problem writing or reading file
      throw new IllegalArgumentException("Could not create "+folder+"/package.jdo file: "+ex.getMessage());
    } finally {
      // The resource stream is closed on every path; a close failure is ignored.
      if (pckFile != null) try {
        pckFile.close();
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Delete locks that have been left by the indexing process and should have been removed.
   *
   * @param context The Servlet context
   */
  public static void deleteIndexLockFiles(ServletContext context) {
    // listFiles returns null when the index folder does not exist, which the loop condition
    // handles.
    File[] indexes = new File(context.getRealPath("/"), "/WEB-INF/state/index").listFiles();
    for (int i = 0; indexes != null && i < indexes.length; i++) {
      File index = indexes[i];
      if (index.isDirectory()) {
        // Only lock files directly inside each index folder are removed; deeper folders are not
        // searched.
        File[] locks = index.listFiles((dir, name) -> name.endsWith(".lock"));
        for (int j = 0; locks != null && j < locks.length; j++) {
          if (!locks[j].delete()) {
            LOGGER.warn("Could not delete index lock file for group {} (File is {}).", index.getName(), locks[j].getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Start the incoming mail server.
   */
  public static void initMail() {
    // Failures are logged and swallowed so start-up continues without incoming mail.
    try {
      IncomingMailServer.getInstance().start();
    } catch (Exception ex) {
      LOGGER.error("Unable to start the mail server", ex);
    }
  }

  /**
   * Failures are logged and swallowed so the rest of shutdown still runs.
   */
  public static void stopMail() {
    try {
      IncomingMailServer.getInstance().stop();
    } catch (Exception ex) {
      LOGGER.error("Unable to shut down the mail server", ex);
    }
  }

  /**
   * Shutdown listener for ObvaVik.
   */
  @Override
  public void contextDestroyed(ServletContextEvent event) {

    // ---- Tell the mail handler to shut down ----
    IncomingMailHandler.shutdown = true;

    // ---- Stop the Webhook Manager ----
    WebhookManager.getInstance().stop();
    LOGGER.info("Webhook threads stopped");

    // ---- Stop the OAuth and MFA managers ----
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
    ChallengeManager.singleton().destroy();

    // Cancel the schedule purge of expired tokens
    purgeScheduler.shutdown();

    // ---- Stop the Publisher file cleaners ----
    LOGGER.info("Publisher: Stopping file cleaners");
    FilesCleanerThread.stopAllFilesCleaner();
    LOGGER.info("Publisher: File cleaners stopped");

    // ---- Stop the background threads ----
    BackgroundThreadsManager.getInstance().shutdown();

    // ---- Stop the index master threads ---
    IndexMaster.getInstance().destroy();
    LOGGER.info("Index threads stopped");

    // ---- Stop the process manager threads ----
    ProcessManager.getInstance().shutdown();
    LOGGER.info("Process threads stopped");
    com.obvavik.ai.embedding.queue.EmbeddingScheduler.shutdownInstance();

    LOGGER.info("Flushing cache to disk");
    // The cache is flushed while the database is still open and before connections are closed.
    CacheManager.getInstance().shutdown();
    LOGGER.info("Completed flushing cache to disk");
    new com.obvavik.lifecycle.CacheModule().stop(event.getServletContext());

    // Close any remaining database connections
    Database.closeAll();

    // ---- Stop the mail server
    if (!"false".equals(GlobalSettings.getString("mailServer", "true"))) {
      // Mirrors the start-up rule: the mail server is stopped unless the property is exactly
      // "false".
      stopMail();
      LOGGER.info("Mail server stopped");
    }
  }

  /**
   * Update the help index.
   */
  public static void updateHelpIndex() {
    // Make sure that the Help index is up to date
    Instant currentVersion = HelpIndexVersion.getHelpIndexVersion();

    // Nothing to do without a current version
    if (currentVersion != null) {

      // A null stored version means no help index yet, so the rebuild is skipped entirely.
      Path helpRoot = PSHelpContent.CONTENT_ROOT.toPath();

      Instant filesVersion = lastHelpModified(helpRoot);

      // if five minutes after current date is before the help then we need to rebuild
      if (currentVersion.plus(5, ChronoUnit.MINUTES).isBefore(filesVersion)) {
        long before = System.currentTimeMillis();
        LOGGER.info("Generating Help Index");

        IndexMaster master = IndexMaster.getInstance();

        List<String> paths = HelpIndexingThread.listPSMLFiles(helpRoot);

        // One extra batch slot covers the clear operation queued before the documents.
        IndexBatch batch = new IndexBatch("help/help/ObvaVik Initialise - index built-in help content", paths.size() + 1);

        // The old help index is cleared in the same batch so removed help pages do not remain
        // searchable.
        master.clearHelpIndex(batch, new PSRequester("ObvaVik Initialise - clear built-in help index"));

        PSRequester requester = new PSRequester("ObvaVik Initialise - index built-in help content");

        for (String path : paths) {
          if (!master.indexHelpDocument(path, batch, requester)) {
            LOGGER.warn("Failed to add {} to help index", path);
          }
        }

        LOGGER.info("Help Index Content added {} documents to indexing queue in {}ms", paths.size(), System.currentTimeMillis() - before);
      }
    }
  }

  /**
   * If the walk fails partway, the latest time seen so far is returned, possibly the epoch.
   */
  public static Instant lastHelpModified(Path root) {
    MostRecent visitor = new MostRecent();

    try {
      Files.walkFileTree(root, visitor);
    } catch (IOException ex) {
      LOGGER.error("Unable to walk tree to check of help has changed {}", ex.getMessage(), ex);
      LOGGER.error("YOU NEED TO INDEX THE HELP MANUALLY");
    }

    return visitor.get();
  }

  private static class MostRecent extends SimpleFileVisitor<Path> {
    /**
     * Starts at the epoch so an empty tree returns the epoch, which never triggers a rebuild.
     */
    FileTime mostRecent = FileTime.from(Instant.EPOCH);

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      // Only files are compared; folder modification times are ignored.
      FileTime lastModified = Files.getLastModifiedTime(file);

      if (lastModified.compareTo(mostRecent) > 0) {
        mostRecent = lastModified;
      }

      return FileVisitResult.CONTINUE;
    }

    public final Instant get() {
      return mostRecent.toInstant();
    }
  }
}
