package com.obvavik.lifecycle;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialize the modules for the ObvaVik environment.
 *
 * <p>Database access is disabled while the modules are initialized and enabled again once
 * all of them have been initialized successfully.
 *
 * <p>It extends the {@link ProcessThread} so that the status can be accessed by the client.
 */
public final class InitializeThread extends ProcessThread {

  /**
   * Reuse the shared logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeThread.class);

  /**
   * Lazily captures the message attribute of the first error element in the response body.
   */
  private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<error\\s+message=\"(.*?)\"");

  /**
   * The current version of the database required by this version of ObvaVik.
   */
  public static final String CURRENT_DB_VERSION = "6.30";

  /**
   * The context we need to initialize the modules.
   */
  private final ServletContext context;

  /**
   * The modules to initialize.
   */
  private final List<LifeCycleTask> modules;

  /**
   * The total reported in the progress.
   */
  private int total = 0;

  /**
   * The current progress reported.
   */
  private int currentProgress = 0;

  /**
   * Create a new thread.
   *
   * @param cont the servlet context.
   * @param modules the modules to initialize.
   */
  public InitializeThread(ServletContext cont, List<LifeCycleTask> modules) {
    // Thread name "ps-init" identifies this initialization in status output.
    super(null, "ps-init", null);
    this.context = cont;
    this.modules = modules;
  }

  public List<LifeCycleTask> modules() {
    return this.modules;
  }

  @Override
  public void process() {
    try {
      // Don't allow database access
      Database.disable("Initializing ObvaVik");

      // Perform the initialization
      for (LifeCycleTask module : this.modules) {
        // Status is set before init so a failing module is the one last reported as in progress.
        updateStatus(ProcessStage.Status.INPROGRESS, "Initializing " + module.name() + " module", false);
        // Modules are initialized in list order; a runtime exception stops the loop and later
        // modules are not initialized.
        module.init(this.context);
      }

      // Enable database
      Database.enable();
      updateStatus(ProcessStage.Status.COMPLETED, "Initialization successful", false);

    } catch (RuntimeException ex) {
      LOGGER.error("Failed to initialize ObvaVik", ex);
      // Database stays disabled after a failure, with the cause message recorded as the reason.
      fail("Initialization failed, see general log for details.");
      Database.disable("Failed to initialize ObvaVik: "+ex.getMessage());
      return;
    }

  }

  @Override
  public void writeThreadElements(OutputPrinter xml) {
    xml.startObject("progress");
    // Total and current are only what setTotal and setProgress last stored; process never changes
    // them.
    xml.field("total", this.total);
    xml.field("current", this.currentProgress);
    xml.endObject();
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void setProgress(int progress) {
    this.currentProgress = progress;
  }

  /**
   * Report the information for this host to our license server.
   */
  public static void reportToLicenseServer() {
    String hostname = GlobalSettings.getWebsiteAddress();
    // Local hosts such as "localhost" or "dev.localhost" are never reported.
    if (!"localhost".equals(hostname) && !hostname.endsWith(".localhost")) {
      try {
        // Hostname and version are appended unencoded, so characters invalid in a URI make the URI
        // constructor throw, which is caught below.
        String service = "https://license.vendor.example/public/api/report.xml?hostname=" + hostname + "&version=" + Settings.getObvaVikVersion();
        LOGGER.debug("License server request: {}", service);
        URI uri = new URI(service);
        HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
        con.setRequestMethod("POST");
        // Only a 200 response is treated as success; any other code reads the error body.
        int code = con.getResponseCode();
        if (code != 200) {
          try (InputStream in = con.getErrorStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
              builder.append((char) c);
            }
            String xml = builder.toString();
            // The body is scanned only when warnings are enabled, avoiding regex work otherwise.
            if (LOGGER.isWarnEnabled()) {
              Matcher m = ERROR_MESSAGE_PATTERN.matcher(xml);
              if (m.find()) {
                LOGGER.warn("Unable to report to license server: {}", m.group(1));
              } else {
                LOGGER.warn("Unable to report to license server: HTTP code {}", code);
              }
            }
          }
        }
      } catch (Exception ex) {
        // Any failure, including network errors, is logged as a warning and never propagates to
        // the caller.
        LOGGER.warn("Unable to contact license server: {}", ex.toString());
      }
    }
  }
}
