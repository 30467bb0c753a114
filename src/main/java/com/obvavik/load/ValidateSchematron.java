/*
 * Runs a schematron check on each uploaded PSML file inside one database transaction and reports
 * the results to the parent loading thread. run opens the database, starts the transaction and
 * looks up the group and the uploader once. It then asks the shared validation manager for results
 * file by file, counting progress in alreadyDone for print. cancel sets a flag that is checked
 * after the transaction starts and after each file's validation; when set, the transaction is
 * aborted and the run stops. Only a failure to open the database calls fail; validation findings
 * and database errors are reported as warnings.
 */
package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate given set with the default schematron file for the group.
 */
public final class ValidateSchematron implements LoadingThreadAction {

  /**
   * The parent loading thread
   */
  private final LoadingThread parent;

  /**
   * Expected total number of files to validate
   */
  private int total = 0;
  /**
   * Number of files that have been validated
   */
  private int alreadyDone = 0;

  /**
   * Flag indicating whether or not this process has been cancelled
   */
  private boolean cancelled = false;

  /**
   * Create a new instance with the given parent
   *
   * @param dad
   *          the thread that is the parent
   */
  public ValidateSchematron(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public String name() {
    return "ValidateSchematron";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.field("name", name(), FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Validate the given files with the default schematron file
   */
  public void run(Collection<IncomingFile> files) {
    // total is set before the database is opened, so print reports it even when opening fails.
    this.total = files.size();

    // connect to the database
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:"+e.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // cancel now
      if (this.cancelled) {
        tr.abort();
        return;
      }

      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      Member uploader = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());

      SchematronValidationManager validator = SchematronValidationManager.getInstance();
      // One map is passed to every validation call in this run, so whatever the manager keeps in
      // it is shared across these files and dropped when the run ends.
      Map<String, String> cache = new HashMap<>();
      for (IncomingFile file : files) {
        // Non-PSML files are skipped below but still counted, so current reaches total when the
        // loop ends.
        this.alreadyDone++;
        URI uri = DatabaseQuery.getURIById(db, file.getUriID());
        if (URIRule.isPSML(uri)) {
          ValidationResults results = validator.getValidationResults(group, uri, uploader, db, cache);
          // cancel now
          if (this.cancelled) {
            tr.abort();
            return;
          }
          // check status
          if (!results.wasSchemaNotFound()) {
            if (results.hasError()) {
              // A non-null error message is reported instead of the failed assertions.
              if (results.getErrorMessage() != null) {
                this.parent.updateStatus(Status.WARNING, "Error validating "+file.getPath()+" with default schematron (URIID "+uri.getId()+")");
                this.parent.updateStatus(Status.WARNING, results.getErrorMessage());
              } else {
                Collection<String> asserts = results.listFailedAssertions();
                // For example, one assertion gives "Found 1 error" and three give "Found 3
                // errors".
                this.parent.updateStatus(Status.WARNING, "Found "+asserts.size()+" error"+(asserts.size() == 1 ? "" : "s") + " validating "+file.getPath()+" with default schematron (URIID "+uri.getId()+")");
                for (String assertion : asserts) {
                  this.parent.updateStatus(Status.WARNING, assertion);
                }
              }
            } else {
              this.parent.updateStatus(Status.INPROGRESS, "Found no errors validating "+file.getPath()+" with default schematron (URIID "+uri.getId()+")");
            }
          }
        }
      }
      // The commit happens only after every file is processed, and a DatabaseException from any
      // lookup aborts the whole transaction.
      tr.commit();

    } catch (DatabaseException ex) {
      this.parent.updateStatus(Status.WARNING, "Failed to perform schematron validation: "+ex.getMessage());
      tr.abort();
    } finally {
      // This runs on every path after a successful open, including the cancel returns.
      db.close();
      db = null;
    }

  }

}
