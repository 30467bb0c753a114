package com.obvavik;

import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.member.ProfilePictureServlet;
import com.obvavik.publication.RepairPublicationsThread;
import com.obvavik.publisher.utils.FilesCleanerThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks in Initialize inside a thread so the admin can keep an eye on the tasks that
 * have already been run.
 *
 */
public final class InitializeThread extends ProcessThread {

  /**
   * Simple logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeThread.class);

  /**
   * The error message pattern in the response.
   */
  private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<error\\s+message=\"(.*?)\"");

  /**
   * This version number lets us keep track of what versions of script have
   * been run on the database. At startup the code checks this against the version
   * in the database and if they don't match it knows it needs to run
   * some scripts to update the database accordingly.
   *
   * So if you change the database in any way, remember to increment this by 0.01
   * at least.
   */
  public static final String CURRENT_DB_VERSION = "6.20";

  /**
   * The servlet context.
   */
  private final ServletContext context;

  /**
   * Total number of lines to process.
   */
  private int total = 0;

  /**
   * Update progress of line processing.
   */
  private int currentProgress = 0;

  /**
   * Creates a new initialize thread.
   *
   * @param cont The servlet context.
   */
  public InitializeThread(ServletContext cont) {
    super(null, "Initializing ObvaVik", null);
    this.context = cont;
  }

  @Override
  public void process() {
    try {
      // While this error is set, the database reports ObvaVik as initialising. It is cleared
      // only once the scripts and index have loaded, and reset with a message if anything fails.
      Database.setError("Initializing ObvaVik");

      updateStatus(ProcessStage.Status.INPROGRESS, "Initializing settings");

      File update = new File(Settings.getContextPath()+"WEB-INF"+File.separator+"sysconfig"+File.separator+"update.txt");
      if (update.exists()) {
        try {
          UpdateConfigs.moveLogFiles();
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }

      XLogConfigurator.reload("logback-obvavik.xml");

      //
      // Make sure the password is encrypted
      //
      String password = DatabaseSettings.get("LoginPassword");
      // A LoginPassword entry means the password is stored in plain text. It is saved again
      // through setPassword, then the entry and any backup copies of the database settings are
      // removed.
      if (password != null) {
        DatabaseSettings.setPassword(password);
        Settings.remove(SettingsFile.DATABASE, "LoginPassword");
        Settings.save(SettingsFile.DATABASE);
        Settings.removeBackupDatabaseSettings();
      }

      Settings.mergeTemplateWithGlobalSettings();
      new com.obvavik.lifecycle.CacheModule().init(this.context);

      // After an update, remove the package.jdo files from the classes folder
      if (update.exists()) {
        File jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/model/package.jdo");
        if (jdo.exists() && !jdo.delete()) {
          throw new RuntimeException("package.jdo in classes folder could not be deleted");
        }
        jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/oauth/package.jdo");
        if (jdo.exists() && !jdo.delete()) {
          throw new RuntimeException("oauth package.jdo in classes folder could not be deleted");
        }
      }

      String dburl = DatabaseSettings.get("DBURL");
      if (!Strings.isEmpty(dburl)) {
        String database_type = DatabaseSettings.get("DatabaseType");

        //
        // Packaging (model)
        //
        Initialize.checkForJDOPackageFile(database_type, "/com/obvavik/db/model", this.context);

        //
        // Packaging (oauth)
        //
        Initialize.checkForJDOPackageFile(database_type, "/com/obvavik/db/oauth", this.context);

        //
        // Reload the database configuration
        //
        Database.closeAll();
        Database.reloadConfig();
      }

      //
      // Update DB
      //
      boolean updateDB = update.exists();
      // update.txt is deleted only after the scripts and the license report succeed. If a script
      // fails, the file stays, and the next start runs the upgrade again from the version actually
      // stored.
      if (updateDB) {
        try {
          runScripts();
          reportToLicenseServer();
          if (!update.delete()) {
            throw new RuntimeException("update.txt in sysconfig folder could not be deleted");
          }
        } catch (SQLException | IOException ex1) {
          throw new RuntimeException(ex1);
        }
      }

      Initialize.deleteIndexLockFiles(this.context);

      //
      // Search Index
      //

      IndexMaster.initialise(new File(this.context.getRealPath("/")));

      Database.setError(null);

      updateStatus(ProcessStage.Status.INPROGRESS, "Starting processes");

      if (!Strings.isEmpty(dburl)) {
        //
        // Check the admin group and start webhooks
        //
        Database db;
        try {
          db = Database.open();
        } catch (OpenDatabaseException ex) {
          throw new RuntimeException("Failed to open database: "+ex.getMessage(), ex);
        }
        // The admin group must exist before webhooks start. Any failure here aborts
        // initialisation, and the connection is always closed.
        Transaction tr = new Transaction(db);
        try {
          // make sure admin group is available
          Group grp = DatabaseQuery.getGroupByName(db, "admin");
          if (grp == null)
            throw new RuntimeException("Admin group not found");

          WebhookManager manager = WebhookManager.getInstance();
          manager.start(db);
          manager.serverStart(db);

          tr.commit();
        } catch (Exception ex) {
          throw new RuntimeException("Unable to start webhooks: "+ex.getMessage(), ex);
        } finally {
          db.close();
          db = null;
        }
      } else {
        WebhookManager manager = WebhookManager.getInstance();
        manager.start();
      }

      //
      // Organizations
      //
      OrganizationManager.instance().load();
      com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle.onLoad(com.obvavik.ai.config.AIConfig.load(this.context));

      //
      // Mail
      //
      Initialize.initMail();

      //
      // Start background threads
      //
      Initialize.startBackgroundThreads(this.context);

      //
      // Schedule cleanup of expired persistent login tokens
      //
      Initialize.schedulePersistentTokenPurgeThread();

      //
      // Load password configuration
      //
      SecurityUtils.loadPasswordConfig();

      //
      // Publisher
      //
      LOGGER.info("Publisher: Starting file cleaners");
      FilesCleanerThread.startSessionFilesCleaner();
      FilesCleanerThread.startWorkingFilesCleaner();

      //
      // Index help files against new URLs
      //
      if (updateDB)
        Initialize.updateHelpIndex();

      // Check the documents folder has been created
      File documentsPath = new File(Settings.getDocumentPath());
      // The result of mkdirs is not checked.
      if (!documentsPath.exists()) {
        documentsPath.mkdirs();
      }

    } catch (RuntimeException ex) {
      LOGGER.error("Failed to initialize ObvaVik", ex);

      fail("Initialization failed, see general log for details.");

      Database.setError("Failed to initialize ObvaVik: "+ex.getMessage());
    } finally {
      // This runs even after fail() in the catch block, where the thread ends on its failure, which
      // also stays visible through Database.setError.
      complete("Initialization successful");
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter xml) {
    xml.startObject("progress");
    xml.field("total", this.total);
    xml.field("current", this.currentProgress);
    xml.endObject();
  }

  /**
   * Runs the update scripts required.
   *
   * @throws SQLException
   * @throws IOException
   */
  private void runScripts() throws SQLException, IOException {
    String dbUrl = DatabaseSettings.get("DBURL");
    if (dbUrl == null || dbUrl.isEmpty()) return;
    LOGGER.info("Running Database Update");
    loadDriver();

    try (Connection con = DriverManager.getConnection(dbUrl, DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword())) {
      LOGGER.info("Connected to database");

      ArrayList<String> previousVersions = new ArrayList<String>();
      boolean resolvePublications = false;

      // Each pass reads the stored version, runs one step, then reads it again, so every step or
      // script must move the version forward. The loop ends only when the version equals
      // CURRENT_DB_VERSION.
      while (true) {
        // Get current version
        String version = getDBVersion(con);
        LOGGER.info("Found database version {}", version);
        if (CURRENT_DB_VERSION.equals(version)) {
          LOGGER.info("Database is up to date");
          break;
        }

        // Loops are bad.
        if (previousVersions.contains(version)) {
          throw new SQLException("Script did not update version correctly");
        }

        // Hold on to version just in case we have a problem
        previousVersions.add(version);
        updateStatus(ProcessStage.Status.INPROGRESS, "Updating database");

        if ("5.71".equals(version)) {
          updateVersion571(con);
        }

        else if ("5.81".equals(version)) {
          LOGGER.warn("PS Standard documents have not been resolved so edits on them will be lost.");
        }

        else if ("5.82".equals(version)) {
          // The name is only changed locally, so findScript picks the 5.81 update script. That
          // script must set the stored version past 5.82, or the loop check stops the upgrade.
          version = "5.81"; // Bit of a cheat but will use the upgrade script from 5.81
        }

        else if ("5.83".equals(version)) {
          updateVersion583();
        }

        // These updates set the database version themselves, so no script is run
        else if ("5.90".equals(version)) {
          updateVersion590(con);
          continue;
        }

        else if ("5.95".equals(version)) {
          updateVersion595(con);
          continue;
        }

        else if ("5.96".equals(version)) {
          updateVersion596();
        }

        else if ("5.97".equals(version)) {
          updateVersion597();
          // The repair waits until every script has run, so publications are rebuilt against the
          // final schema. It runs at most once, however many passes set this flag.
          resolvePublications = true;
        }

        else if ("5.981".equals(version)) {
          updateVersion5981(con);
        }

        else if ("5.99".equals(version)) {
          updateVersion599();
        }

        else if ("6.00".equals(version)) {
          updateVersion600(con);
        }

        // Work out what the script to run is called and run it
        File script = findScript(version);
        execScript(con, script);
      }

      if (resolvePublications) {
        repairPublications();
      }
    }
  }

  /**
   * Reports the host name and ObvaVik version to the license server.
   */
  public static void reportToLicenseServer() {
    String hostname = GlobalSettings.getString("webSiteAddress", "");
    // Local host names are never reported.
    if ("localhost".equals(hostname) || hostname.endsWith(".localhost")) {
      return;
    }

    // Any failure is only logged, so an unreachable license server never stops initialisation.
    try {
      String service = "https://license.example/public/api/report.xml?hostname="+hostname+"&version="+Settings.getObvaVikVersion();
      LOGGER.debug("License server request: {}", service);
      HttpURLConnection con = (HttpURLConnection) new URL(service).openConnection();
      con.setRequestMethod("POST");
      int code = con.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        try (InputStream in = con.getErrorStream()) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
          StringBuilder builder = new StringBuilder();
          int c;
          while ((c = reader.read()) != -1) {
            builder.append((char) c);
          }
          String xml = builder.toString();
          // If the error body holds an error element with a message, that message is logged.
          // Otherwise only the HTTP code is logged.
          Matcher m = ERROR_MESSAGE_PATTERN.matcher(xml);
          if (m.find())  {
            LOGGER.warn("Unable to report to license server: {}", m.group(1));
          } else {
            LOGGER.warn("Unable to report to license server: HTTP code {}", Integer.valueOf(code));
          }
        }
      }
    }
    catch (Exception ex) {
      LOGGER.warn("Unable to contact license server: {}", ex.toString());
    }
  }

  /**
   * Loads the driver.
   *
   * @throws SQLException
   */
  private static void loadDriver() throws SQLException {
    try {
      // The driver is loaded by class name before DriverManager is asked for a connection.
      Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
    }
    catch (InstantiationException | ClassNotFoundException | IllegalAccessException ex) {
      throw new SQLException(ex);
    }
  }

  /**
   * Gets the version out of the database.
   *
   * @param con The connection.
   *
   * @return The version string.
   *
   * @throws SQLException The version can't be found.
   */
  private static String getDBVersion(Connection con) throws SQLException {

    try (Statement s = con.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA");
      if (!rs.next()) throw new SQLException("Database version not found");
      String version = rs.getString(1);
      // The stored 5.60 is reported as 5.40, so the 5.40 script runs. previousVersions records
      // "5.40", and that script must write a version other than 5.60.
      if ("5.60".equals(version)) // Bit of a cheat but will use the upgrade script from 5.40
        version = "5.40";
      return version;
    }
  }

  /**
   * Fixes duplicate locator fragments for the same URI.
   *
   * @param con DB connection
   *
   * @throws SQLException Should any problem occur
   */
  private static void updateVersion571(Connection con) throws SQLException {
    try (Statement s = con.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT DISTINCT t1.fragment, t1.locatorid, u1.uriid"
        + " FROM LOCATOR t1, LOCATOR t2, LOCATOR_FOR_URI u1, LOCATOR_FOR_URI u2 WHERE"
        + " t1.fragment = t2.fragment AND t1.locatorid<>t2.locatorid"
        + " AND t1.locatorid=u1.locatorid AND t2.locatorid=u2.locatorid AND u1.uriid=u2.uriid"
        + " ORDER BY u1.uriid, t1.fragment;");

      // The first row can never match: the empty fragment and the uriid of -1 don't match real
      // rows.
      String prev_fragment = "";
      long prev_locatorid = -1;
      long prev_uriid = -1;

      while (rs.next()) {
        String fragment = rs.getString(1);
        long locatorid = rs.getLong(2);
        long uriid = rs.getLong(3);
        // Rows are sorted by URI and fragment, so duplicates sit next to each other. Fragments
        // match ignoring case. For each later duplicate, the xlinks pointing at the previous
        // locator are moved to the current one.
        if (fragment.equalsIgnoreCase(prev_fragment) && uriid == prev_uriid) {
          String sql = "UPDATE LOCATOR_FOR_XLINK SET locatorid="+locatorid+" WHERE locatorid="+prev_locatorid;
          try (Statement s2 = con.createStatement()) {
            LOGGER.info("Fixing duplicate fragment: {}", sql);
            int rows = s2.executeUpdate(sql);
            LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
          }

          sql = "UPDATE LOCATOR SET fragment=? WHERE locatorid="+prev_locatorid;
          try (PreparedStatement s3 = con.prepareStatement(sql)) {
            // The previous locator keeps its fragment with "_old" and the row number added, for
            // example "intro_old7", so renamed fragments stay distinct.
            s3.setString(1, prev_fragment+"_old"+rs.getRow());
            LOGGER.info("Renaming duplicate fragment: {}", sql);
            int rows = s3.executeUpdate();
            LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
          }
        }
        prev_fragment = fragment;
        prev_locatorid = locatorid;
        prev_uriid = uriid;
      }
    }
  }

  /**
   * Deletes the working folder of ps-publisher.
   *
   * @throws IOException Exception occurred
   */
  private static void updateVersion583() throws IOException {
    File webapp = new File(Settings.getContextPath());
    File working = new File(webapp, "../ps-publisher/WEB-INF/working");
    LOGGER.info("Deleting {}", working.getCanonicalPath());
    FileUtils.deleteDirectory(working);
  }

  /**
   * Deletes the ehcache folder and sets the database version to 5.92.
   *
   * @param con DB connection
   *
   * @throws IOException Exception occurred
   * @throws SQLException Exception occurred
   */
  private static void updateVersion590(Connection con) throws IOException, SQLException {
    // Delete caches
    String cachePath = System.getProperty("obvavik.ehcache");
    // The ehcache location must be set. Without it, this step throws rather than deleting
    // anything, and the upgrade stops at this version.
    if (cachePath == null || cachePath.isEmpty())
      throw new IOException("System property obvavik.ehcache is not set.");

    // Delete ehcache folder
    File cache = new File(cachePath);
    LOGGER.info("Deleting {}", cache.getCanonicalPath());
    FileUtils.deleteDirectory(cache);

    try (Statement s = con.createStatement()) {
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.92'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
    }
  }

  /**
   * Converts all editor configurations and sets the database version to 5.96.
   *
   * @param con DB connection
   *
   * @throws SQLException Exception occurred
   */
  private static void updateVersion595(Connection con) throws SQLException {
    UpdateConfigs.convertAllEditorConfigs();
    try (Statement s = con.createStatement()) {
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.96'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
    }
  }

  /**
   * Moves the configuration and state files.
   *
   * @throws IOException Exception occurred
   */
  private static void updateVersion596() throws IOException {
    UpdateConfigs.moveConfigAndStateFiles();
  }

  /**
   * Deletes the publication cache files.
   *
   * @throws IOException Exception occurred
   */
  private static void updateVersion597() throws IOException {
    String cachePath = System.getProperty("obvavik.ehcache");
    if (cachePath == null || cachePath.isEmpty())
      throw new IOException("System property obvavik.ehcache is not set.");
    File cache = new File(cachePath);
    LOGGER.info("Deleting publication caches.");
    Files.deleteIfExists(new File(cache, "publication-tocs.data").toPath());
    Files.deleteIfExists(new File(cache, "publication-tocs.index").toPath());
    Files.deleteIfExists(new File(cache, "publication-updates.data").toPath());
    Files.deleteIfExists(new File(cache, "publication-updates.index").toPath());
  }

  /**
   * Sets the thread end xlink ID on xlinks that have comment, attachment or workflow replies.
   *
   * @param con DB connection
   *
   * @throws SQLException Exception occurred
   */
  private static void updateVersion5981(Connection con) throws SQLException {
    // Find all xlinks that have comment, attachment or workflow replies
    int count = 0;
    try (Statement s = con.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT DISTINCT X.XLinkID FROM XLINK X"+
        " INNER JOIN XLINK_FOR_XLINK XFX ON X.XLinkID = XFX.ReplyToID INNER JOIN XLINK reply"+
        " ON reply.XLinkID = XFX.ReplyID WHERE reply.ContentRole = 'Comment' OR"+
        " reply.ContentRole = 'File Attachment' OR reply.ContentRole = 'Workflow'");
      while (rs.next()) {
        long xlinkid = rs.getLong(1);
        try (Statement s2 = con.createStatement()) {
          // The highest reply XLinkID among comment, attachment and workflow replies becomes the
          // thread end. Because of the join, each xlink here has at least one such reply.
          ResultSet rs2 = s2.executeQuery("SELECT MAX(X2.XLinkID) FROM XLINK X2 INNER JOIN XLINK_FOR_XLINK XFX2"+
            " ON X2.XLinkID = XFX2.ReplyID WHERE XFX2.ReplyToID = "+xlinkid+" AND (X2.ContentRole = 'Comment' OR"+
            " X2.ContentRole = 'File Attachment' OR X2.ContentRole = 'Workflow')");
          if (rs2.next()) {
            long threadEndId = rs2.getLong(1);
            try (Statement s3 = con.createStatement()) {
              s3.executeUpdate("UPDATE XLINK SET ThreadEndXLinkID = "+threadEndId+" WHERE XLinkID = "+xlinkid);
            }
            count++;
            // Progress is logged every 1000 xlinks, for example at 1000 and 2000, with a final
            // total after the loop.
            if (count % 1000 == 0) {
              LOGGER.info("Updated thread end ID for {} xlinks.", Integer.valueOf(count));
            }
          }
        }
      }
    }
    LOGGER.info("Updated thread end ID for {} xlinks in total.", Integer.valueOf(count));
  }

  /**
   * Clears the profile picture servlet cache.
   */
  private static void updateVersion599() {
    ProfilePictureServlet.clearCache();
  }

  /**
   * Removes the Flags column from the HOST table for MySQL databases.
   *
   * @param con DB Connection
   */
  private static void updateVersion600(Connection con) {
    // This step applies only to MySQL. A failure, such as the column already being gone, is logged
    // and ignored, and the 6.00 script still runs.
    if ("MySQL".equals(DatabaseSettings.get("DatabaseType"))) {
      try (Statement s = con.createStatement()) {
        String sql = "ALTER TABLE HOST DROP Flags";
        LOGGER.info("Executing: {}", sql);
        int rows = s.executeUpdate(sql);
        LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
      } catch (SQLException ex) {
        LOGGER.info(ex.getMessage());
      }
    }
  }

  /**
   * Finds the SQL update script for the specified version and database type.
   *
   * @param version The version to update.
   *
   * @return the script file.
   * @throws FileNotFoundException If the file is not found.
   */
  private static File findScript(String version) throws FileNotFoundException {
    String dbType = DatabaseSettings.get("DatabaseType");
    String sqlFolder = Settings.getContextPath()+"WEB-INF"+File.separator+"sql";
    File[] files = new File(sqlFolder).listFiles();
    if (files != null) {
      // The dots are removed from the version, so 5.81 matches files starting with "update_581_"
      // and ending with the database type and ".sql". The first match in listing order is used.
      String prefix = "update_"+version.replace(".", "")+"_";
      for (File script : files) {
        String filename = script.getName();
        if (filename.startsWith(prefix) && filename.endsWith(dbType+".sql")) {
          return script;
        }
      }
    }
    throw new FileNotFoundException("Script to update version "+version+" for database "+dbType+" was not found.");
  }

  /**
   * Executes an SQL script which contains a list of commands that return a resultCode
   *
   * @param con The database connection
   * @param script The script to run.
   *
   * @throws IOException Should any problem occur reading the script file.
   * @throws SQLException Should any problem occur.
   */
  private void execScript(Connection con, File script) throws IOException, SQLException {
    List<String> statements = new ArrayList<String>();
    // The script is read as ISO-8859-1, so every byte maps to one character.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.ISO_8859_1))) {
      String line;
      // Statements are separated by blank lines. Lines within a block are joined without a
      // separator, so a line break inside one statement needs a space at the end of the line. One
      // trailing semicolon is removed.
      while ((line = in.readLine()) != null) {
        StringBuilder sqlBuilder = new StringBuilder();
        while (line != null && !line.trim().isEmpty()) {
          sqlBuilder.append(line);
          line = in.readLine();
        }
        String sql = sqlBuilder.toString();
        if (sql.endsWith(";"))
          sql = sql.substring(0, sql.length() - 1);
        if (!sql.trim().isEmpty()) {
          statements.add(sql);
        }
      }
  
      // Execute the statements
      LOGGER.info("Executing script {}", script);
      updateStatus(ProcessStage.Status.INPROGRESS, "Executing database "+script.getName().replace("_", " ").replace(".sql", ""));
      // total and currentProgress are reported through writeThreadElements. They are reset for
      // each script.
      this.total = statements.size();
      this.currentProgress = 0;
      for (String statement : statements) {
        try (Statement s = con.createStatement()) {
          LOGGER.info("Executing: {}", statement);
          int rows = s.executeUpdate(statement);
          LOGGER.info("Rows updated: {}", Integer.valueOf(rows));
          this.currentProgress++;
        }
      }
    }
    LOGGER.info("Script complete.");
  }

  /**
   * Repairs the publications of the host.
   */
  private static void repairPublications() {
    LOGGER.info("Repairing publications - to view progress see obvavik/webapp/WEB-INF/state/logs/process/process.xlog");
    RepairPublicationsThread thread = RepairPublicationsThread.newInstance("system", null);
    ProcessManager manager = ProcessManager.getInstance();
    manager.prepareForStart(thread, true);
    thread.updateStatus(ProcessStage.Status.INITIALISED, "Starting process");
    // The repair runs on this thread, so initialisation waits until it finishes.
    thread.process();
    manager.clearIfFinished(thread.getThreadID());
  }

}
