/*
 * Produces a CSV usage report for administrators from the content of a set of URIs. initThread
 * checks and loads the group, chooses a report file in the member's temporary folder, and creates
 * a ReportBuilder. Each URI passed to addObject is parsed immediately into the shared
 * UsageReportBuilder. The thread's process method then only creates the file and writes the
 * accumulated CSV, and any messages the builder logged decide whether the output is shown as an
 * error or a success.
 */
package com.obvavik.action;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.utils.MemberTempFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.obvavik.xmltools.usage.UsageReportBuilder;

public final class URIUsageReport implements Action<URI> {

  /** Group to create the report in */
  private String groupname = null;

  /** The usage report builder responsible to read the usage from the passed URI */
  private ReportBuilder reportBuilder = null;

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {

    // The group name is checked for null before lookup, so a missing group gives its own message.
    this.groupname = parent.getGroupName();
    if (this.groupname == null)
      throw new ActionException("Parameter group is required");

    Group group;
    try {
      group = GroupRule.getGroup(db, this.groupname);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + this.groupname+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group " + this.groupname);

    // Where is the report going to be written?
    File output = null;
    try {
      // The file is only located here; it is created later in process.
      output = initOutputFile(parent.getMemberID());
    } catch (IOException e) {
      throw new ActionException(e.getMessage());
    }

    // This is what we need to pass to the process
    this.reportBuilder = new ReportBuilder(parent.getMemberUsername(), group, output);

    return this.reportBuilder;
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Every URI requires system administration rights, whatever URI it is.
    return new AdminSystemCheck();
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    try {
      // Content is parsed while objects are being added, before process runs. A read failure
      // therefore surfaces to the caller as an ActionException.
      this.reportBuilder.addURI(uri, db);
    } catch (URIException e) {
      throw new ActionException("Failed to read URI's content", e);
    }
  }

  /**
   * Determine the output file where the report will be generated (but not created yet).
   */
  private File initOutputFile(Long memberID) throws IOException {
    // The name is fixed, so every report for the same member and group targets the same path,
    // usage_report.csv.
    File tempFolder = MemberTempFiles.getTempFolder(memberID, this.groupname);
    String name = "usage_report";
    return new File(tempFolder, name+".csv");
  }

  /**
   * The build that analyses the content of the document and produces the usage report.
   */
  static class ReportBuilder extends ProcessThread {

    private final File outputFile;
    private final UsageReportBuilder reporter;
    /**
     * Collects everything the report builder writes to its log; a non-empty log marks the result
     * as an error.
     */
    private final ByteArrayOutputStream log;
    /**
     * Set only after the CSV has been saved; writeThreadElements prints nothing until then.
     */
    private boolean created = false;

    private ReportBuilder(String username, Group group, File output) {
      super(username, "Generating usage report", group);
      this.outputFile = output;
      this.reporter = new UsageReportBuilder();
      this.log = new ByteArrayOutputStream();
      this.reporter.setLog(new PrintStream(this.log));
    }

    public void addURI(URI uri, Database db) throws URIException {
      // Content is resolved by URI ID within the thread's group.
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), getGroup());
      this.reporter.parseStream(resolver.getContent(db));
    }

    @Override
    public void process() {
      try {
        // An existing file is reused; creation is only attempted when the file is absent, and a
        // false result is treated as failure.
        if (!this.outputFile.exists() && !this.outputFile.createNewFile()) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+this.outputFile.getName());
          return;
        }
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+this.outputFile.getName()+": "+ex.getMessage());
        return;
      }
      this.reporter.saveCSVReport(this.outputFile);
      this.created = true;
      complete("Usage report was successfully generated");
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      // Nothing is written while the report is incomplete or after process failed.
      if (!this.created) return;
      out.startObject("usage-report");
      try {
        byte[] errors = this.log.toByteArray();
        // Any logged output, even a warning, reports the status "error" and returns the log text
        // as an XML element instead of the file name.
        if (errors.length > 0) {
          out.field("status", "error");
          out.field("errors", new String(errors, StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_ELEMENT);
        } else {
          out.field("status", "success");
          out.field("name", this.outputFile.getName());
        }
      } finally {
        // Closing the object in finally keeps the output balanced even if writing a field throws.
        out.endObject();
      }
    }
  }

}
