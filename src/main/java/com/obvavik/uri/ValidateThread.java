package com.obvavik.uri;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLMetadataExtractor;
import com.obvavik.utils.MemberTempFiles;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Process thread to validate a list of uris with Schematron rules.
 *
 */
public final class ValidateThread extends ProcessThread {

  /**
   * Read once when the class loads; used to build the archive path prefix.
   */
  private static final String SITE_PREFIX = GlobalSettings.getSitePrefix();

  /**
   * Default filename for output (for private access)
   */
  private static final String PRIVATE_FILE_NAME = "validation_output.xml";

  /**
   * Max size to write to output before stopping the validation.
   */
  private static final int MAX_OUTPUT_SIZE = 10000000;

  /**
   * Number of characters written to output so far.
   */
  private int outputSize = 0;

  /**
   * Name of file to output the xml representation of the validation results to.
   */
  private String outputFilename = PRIVATE_FILE_NAME;

  /**
   * URIs to validate the schematron against, in order of how they are processed.
   */
  private final Queue<Long> urisToValidate = new LinkedList<>();

  /**
   * If true, log messages from any failed rules to the transcript
   */
  private boolean logMessages = true;

  /**
   * If true, only output uris that failed validation to the output xml
   */
  private boolean failuresOnly = false;

  /**
   * Name of the schema (or "default") to validate the uris with.
   */
  private final String schematron;

  /**
   * Number of uris processed so far.
   */
  private int currentProgress = 0;

  /**
   * Total number of uris to process.
   */
  private int totalUris = 0;

  /**
   * Custom attributes to write to output element
   */
  private final Map<String, String> attributes = new HashMap<>();

  /**
   * Set when URL metadata was requested, so that requests to external hosts may be delayed.
   */
  private boolean throttle = false;

  /**
   * Constructs a new worker thread to run a validation
   *
   * @param membername the username of the user who started the thread, used to save output
   * @param group the group this validation is running for
   * @param sch the name of the schematron file to use
   */
  private ValidateThread(String membername, Group group, String sch) {
    // The group is dereferenced here, so it must not be null.
    super(membername, "Validation thread for group "+group.getName(), group);
    this.schematron = sch;
    attributes.put("date", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
    attributes.put("schema", this.schematron);
  }

  /**
   * Set the filename for the output xml file that contains the validation results
   *
   * @param filename the filename to use
   */
  public void setOutputFilename(String filename) {
    this.outputFilename = filename;
  }

  /**
   * @param logmessages If true, log messages from any failed rules to the transcript
   */
  public void setLogMessages(boolean logmessages) {
    this.logMessages = logmessages;
  }

  /**
   * @param failuresonly If true, only output uris that failed validation to the output xml
   */
  public void setFailuresOnly(boolean failuresonly) {
    this.failuresOnly = failuresonly;
  }

  /**
   * Add a uri to validate against the schematron.
   *
   * @param uriid the id of the uri to validate
   */
  public void addURIToValidate(Long uriid) {
    // Linear contains() on a linked list makes adding n uris cost O(n squared), but keeps each id
    // queued once.
    if (!this.urisToValidate.contains(uriid)) // can only add uri once
      this.urisToValidate.add(uriid);
  }

  /**
   * Set a custom attribute to write to the output xml element
   *
   * @param name the attribute name
   * @param value the attribute value
   */
  public void setReportAttribute(String name, String value) {
    // Null names or values are ignored, so optional request parameters can be passed straight
    // through.
    if (name != null && value != null) {
      this.attributes.put(name, value);
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.totalUris);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  /**
   * Runs the validation with a new database and transaction.
   */
  @Override
  public void process() {
    run(null, null);
  }

  /**
   * Executes the validation thread and keeps track of how many uris out of the
   * total number were validated.
   *
   * The output is an xml document in the form of:
   *
   *  &lt;validation-report&gt;
   *    &lt;uri id='123'&gt;
   *      &lt;svrl&gt; ... svrl results ... &lt;/svrl&gt;
   *    &lt;/uri&gt;
   *  &lt;/validation-report&gt;
   *
   * @param database An open database or null (if null, will create an open one for the thread)
   * @param transaction An open transaction or null (if null, will create one with the open database)
   */
  public void run(Database database, Transaction transaction) {

    // are there any uris to validate?
    if (this.urisToValidate.isEmpty()) {
      // The run fails early if nothing was queued, before opening a database or creating a report
      // file.
      updateStatus(ProcessStage.Status.FAILED, "No documents to validate!", this.logMessages);
      return;
    }

    // variables for updating progress
    this.totalUris = this.urisToValidate.size();

    // database & transaction variables
    Transaction tr = transaction;
    Database db = database;
    boolean newTransaction = false;
    // A database and transaction are created only when both arguments are null; only then does
    // this method begin, commit, abort and close them.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database", this.logMessages);
        return;
      }
    }

    // Declared outside the try so failure messages can name the uri that was being processed.
    Long uriid = null;
    try {

      // useful db objects / details
      if (newTransaction) {
        tr.begin();
      }
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());

      // open output file for validation report
      File folder = PRIVATE_FILE_NAME.equals(this.outputFilename) ? MemberTempFiles.getTempFolder(mem, group)
                                                                  : MemberTempFiles.getTempFolder("shared/validation", group.getName());
      File validationReport = new File(folder, this.outputFilename);
      XMLWriter output;
      try {
        // An existing report is reused and overwritten by the stream opened next.
        if (!validationReport.exists() && !validationReport.createNewFile())
          throw new IOException("Failed to create output document "+validationReport.getAbsolutePath());
        output = new XMLWriterImpl(new OutputStreamWriter(new FileOutputStream(validationReport), StandardCharsets.UTF_8), true);
        output.openElement("validation-report", true);
        output.attribute("documents", this.totalUris);
        output.attribute("failures-only", this.failuresOnly ? "true" : "false");
        output.attribute("log-message", this.logMessages ? "true" : "false");
        // Attributes are written in HashMap iteration order, so their order in the report is not
        // fixed.
        for (String name : this.attributes.keySet()) {
          output.attribute(name, this.attributes.get(name));
        }
      } catch (IOException ex) {
        fail("Failed to create validation output: "+ex.getMessage());
        if (newTransaction) {
          tr.abort();
        }
        return;
      }

      // update transcript
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.totalUris+" documents to validate.");

      // cache shared by the validations of all uris
      Map<String, String> cache = new HashMap<>();
      boolean oneValidated = false;
      // Results are buffered in memory so the "ids" attribute, known only after the loop, can
      // still be written on the root element before them.
      XMLWriter validationXML = new XMLStringWriter(XML.NamespaceAware.No);
      Collection<String> ids = new ArrayList<>();

      // loop through the uris and validate each one
      while (this.urisToValidate.peek() != null) {
        // The id is removed before the cancel check, so a cancelled run drops it without
        // validating.
        uriid = this.urisToValidate.remove();

        // should it end?
        if (wasCancelled())
          break;

        // update progress
        this.currentProgress++;

        // load uri
        URI uri = DatabaseQuery.getURIById(db, uriid);

        // check not null and not archived
        if (uri == null || isArchived(uri, group))
          continue;

        // Cancellation is checked again after the database load, which may have taken some time.
        if (wasCancelled())
          break;

        // re-add url at the end of the queue if requests to its host must be delayed
        if (this.throttle && uri.getExternal() && URLMetadataExtractor.delayHostRequest(uri.getHost().getName())) {
          // The uri is requeued and progress rolled back so it is counted once when finally
          // validated; each delay waits one second.
          this.urisToValidate.add(uri.getId());
          this.currentProgress--;
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
            // don't care about interruption when waiting for external request
          }
        } else {

          // validate the uri against the schematron
          ids.add(uri.getId().toString());
          boolean validated = doValidate(db, group, uri, mem, validationXML, cache);
          // The size check follows the write, so the report can exceed the limit by one uri's
          // results before "limitreached" is added.
          if (this.outputSize > MAX_OUTPUT_SIZE) {
            validationXML.emptyElement("limitreached");
            break;
          }
          if (validated)
            oneValidated = true;

          // commit the database changes, if neccessary
          if (newTransaction) {
            // Committing after each uri keeps each validation's changes separate from later
            // failures.
            tr.commitAndStart();
          }
        }
      }

      output.attribute("ids", String.join(",", ids));
      output.writeXML(validationXML.toString());

      // close output file
      try {
        output.closeElement();
        output.close();
      } catch (IOException e) {
        fail("Failed to close output writer");
      }

      // write output info to transcript
      if (!oneValidated) {
        fail("Documents were not validated, see process logs for more details");
        validationReport.delete();
      } else {
        complete("OUTPUT:"+this.outputFilename);
      }
      if (newTransaction) {
        tr.commit();
      }

    } catch (StartTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } catch (QueryFailedException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query for URIID "+uriid+": "+e.getMessage(), this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } catch (CommitTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }

    // catch everything else
    } catch (Throwable e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to validate URIID "+uriid+": "+e.getMessage(), this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } finally {
      // Only a database this method opened is closed; a caller's database stays open.
      if (newTransaction) {
        db.close();
        db = null;
      }
    }

  }

  /**
   * Create a new instance of this thread and sets the following variables:
   *
   *   - group: the group who was running the validation
   *   - username: the user who started the process
   *   - schematron: the name of the schematron file to run (or "default" for the default rules)
   *
   * After an instance is created, the uri ids to validate must be added; the output filename,
   * failures only and log messages options can also be set.
   *
   * @param username who started the thread, the user permissions will use when executing the thread
   * @param group the group the the thread should run for
   * @param schematron the name of the schamatron file, or "default" for the default rules
   *
   * @return A newly constructed instance of this thread.
   */
  public static ValidateThread newInstance(String username, Group group, String schematron) {
    return new ValidateThread(username, group, schematron);
  }

  /**
   * Validate a single uri against the specified schematron file and output the schematron
   * results to the validation report.
   *
   * @param db the db connection
   * @param group the group to use to resolve urls (relative uris can only be resolved in context of a group)
   * @param uri the uri to validatate
   * @param mem the member who is starting the thread
   * @param output the output to write the validation report to, if validation fails or !failuresonly
   * @param cache a cache passed to the validator
   *
   * @return true if uri was validated
   */
  private boolean doValidate(Database db, Group group, URI uri, Member mem, XMLWriter output, Map<String, String> cache) {

    SchematronValidationManager validator = SchematronValidationManager.getInstance();
    boolean external = uri.getExternal();
    // External uris are shown with their host URL prefixed; internal ones only by decoded path.
    String path = (external ? URIRule.getHostURL(uri) : "") + uri.getDecodedPath();

    // determine the schema to use to validate the file
    String objtype = external ? "URL " : "Document ";
    ValidationResults results;
    if (isDefaultSchema()) {
      results = validator.getValidationResults(group, uri, mem, db, cache);
    } else {
      File schema = Validators.findSchema(group, uri, this.schematron);
      results = validator.validate(group, uri, schema, mem, db, cache);
    }

    // check if no schema existed
    if (results.wasSchemaNotFound()) {
      updateStatus(ProcessStage.Status.WARNING, "No "+this.schematron+" found for "+objtype + path);
      return false;
    }

    // Once any result asks for URL metadata, throttling stays on for the rest of the run.
    if (results.urlMetadataRequested()) {
      this.throttle = true;
    }

    // check for validation errors
    String svrl = results.getSVRLResults();
    // Null SVRL means validation did not run; the uri counts as not validated and nothing is
    // written.
    if (svrl == null) {
      String message = results.getErrorMessage() == null ? "Could not validate "+objtype+"with "+this.schematron
                                                         : results.getErrorMessage();
      updateStatus(ProcessStage.Status.ERROR, message);
      return false;
    }

    // write output to the output file
    try {
      if (!results.isValid()) {
        updateStatus(ProcessStage.Status.INPROGRESS, objtype + path+" is invalid");
      } else {
        updateStatus(ProcessStage.Status.INPROGRESS, objtype + path+" is valid.");
      }

      if (!results.isValid() || !this.failuresOnly) {

        // update output size
        this.outputSize += svrl.length() + path.length() + 30;

        output.openElement("uri", true);
        output.attribute("id", uri.getId().toString());
        output.attribute("path", path);
        output.attribute("title", uri.getDisplayTitle());
        if (uri.getDocID() != null) {
          output.attribute("docid", uri.getDocID());
        }
        output.writeXML(svrl);
        output.closeElement();
      }

    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to write output for "+objtype+path+": "+ex.getMessage(), this.logMessages);
    }

    return true;
  }

  /**
   *
   * @return True if using the default rules, otherwise false.
   */
  private boolean isDefaultSchema() {
    // Both "default" and "default.sch" select the default rules.
    return "default".equals(this.schematron) || "default.sch".equals(schematron);
  }

  /**
   * Check if uri is in the archive (and therefore there's no point validating it).
   *
   * @param uri  The uri to check
   * @return  true if uri is in the archive (there is no point validating it)
   */
  private static boolean isArchived(URI uri, Group group) {
    // For example, group "acme-docs" matches paths starting with the site prefix followed by
    // "/acme/docs/archive/".
    return uri.getPath().startsWith(SITE_PREFIX+"/"+group.getName().replace('-', '/')+"/archive/");
  }

}
