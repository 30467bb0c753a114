package com.obvavik.action;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.obvavik.xmltools.usage.UsageReportBuilder;

/**
 * Create a Schematron schema based on the usage metrics of a set of example documents.
 *
 * <p>This action creates schematron in the template directory in WEB-INF.
 *
 * <p>User may have to edit the final schema after generation.
 *
 */
public final class URIUsageSchema implements Action<URI> {

  /**
   * The schematron schema templates directory
   */
  private static final File TEMPLATE_FOLDER = new File(Settings.getContextPath(), "WEB-INF/config/template");

  /** The schema builder reads the usage data from the URIs and saves it into a Schematron schema */
  private SchemaBuilder schemaBuilder = null;

  /** The directory in {@link #TEMPLATE_FOLDER} where the group's schemas are saved */
  private String groupOwnerDirectory = null;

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

    // The schema name is required and becomes the file name, with spaces replaced by underscores.
    String schemaname = parent.getParameter("schema");
    if (schemaname == null)
      throw new ActionException("Parameter schema is required", true);

    String groupname = parent.getGroupName();
    if (groupname == null)
      throw new ActionException("Group is required");

    String documenttype = parent.getParameter("document-type");

    // Load the group first
    Group group;
    try {
      group = GroupRule.getGroup(db, groupname);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + groupname + ": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group " + groupname);

    // Groups without an owner directory use "default".
    this.groupOwnerDirectory = group.getOwnerDirectory() == null ? "default" : group.getOwnerDirectory();

    // What schema are we going to create?
    File output = initSchemaFile(schemaname, documenttype);

    // This is what we need to pass to the process
    this.schemaBuilder = new SchemaBuilder(parent.getMemberUsername(), group, output);

    return this.schemaBuilder;
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new AdminSystemCheck();
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    try {
      this.schemaBuilder.addURI(uri, db);
    } catch (URIException e) {
      throw new ActionException("Failed to read URI's content", e);
    }
  }

  /**
   * Determine the output file where the schema will be generated (but not created yet).
   */
  private File initSchemaFile(String name, String doctype) {
    // Without a document type, for example name "My Schema" gives
    // "<owner>/document/psml/My_Schema.sch"; with type "note" it gives
    // "<owner>/psml/note/My_Schema.sch".
    String path = this.groupOwnerDirectory+File.separator;
    path += Strings.isEmpty(doctype)? "document"+File.separator+"psml" :
            "psml"+File.separator+RuleUtils.replaceNonFilenameChars(doctype);
    path += File.separator+RuleUtils.replaceNonFilenameChars(name.replace(' ', '_'));
    File schemaFile = new File(TEMPLATE_FOLDER, path+".sch");
    // An existing file is never overwritten: duplicates become "My_Schema_1.sch",
    // "My_Schema_2.sch" and so on.
    int i = 1;
    // Append number if we have a duplicate
    while (schemaFile.exists())
      schemaFile = new File(TEMPLATE_FOLDER, path+'_'+(i++)+".sch");

    return schemaFile;
  }

  /**
   * The build that analyses the content of the document and produces the usage schema.
   *
   * <p>This class can analyse the usage metrics of a collection of documents, then once complete can
   * generate the corresponding schema.
   *
   * <p>This class extends the thread class so that it can check progress and dump any errors.
   */
  static class SchemaBuilder extends ProcessThread {

    /** The file to write the schema to */
    private final File outputFile;

    /** The report of the usage.
     * The URIs are added to this as the builder runs. Then compiled into a schematron file via saveSchematronFile(outputFile); */
    private final UsageReportBuilder reporter;

    /**
     * Collects messages from the report builder; anything written here is reported as errors.
     */
    private final ByteArrayOutputStream log;

    /** True only when the file has been created */
    private boolean created = false;

    private SchemaBuilder(String username, Group group, File output) {
      super(username, "Generating usage schema", group);
      this.outputFile = output;
      this.reporter = new UsageReportBuilder();
      this.log = new ByteArrayOutputStream();
      this.reporter.setLog(new PrintStream(this.log));
    }

    public void addURI(URI uri, Database db) throws URIException {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), getGroup());
      this.reporter.parseStream(resolver.getContent(db));
    }

    @Override
    public void process() {
      // Schema folder can be created
      this.outputFile.getParentFile().mkdirs();
      try {
        // Fails if the file appeared after its name was chosen, since existing schemas must not be
        // replaced.
        if (!this.outputFile.createNewFile()) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.outputFile));
          return;
        }
      } catch (IOException ex) {
        try {
          // The path is given relative to the template folder.
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.outputFile)+": "+ex.getMessage());
        } catch (IOException e) {
          // Should not happen
          updateStatus(ProcessStage.Status.FAILED, "Failed to compute schema file's path: "+e.getMessage());
        }
        return;
      }
      this.reporter.saveSchematronFile(this.outputFile);
      this.created = true;
      complete("Usage schema was successfully generated");
    }

    /**
     * Hook into normal thread update messages
     */
    @Override
    public void writeThreadElements(OutputPrinter out) {
      // Nothing is reported until the schema has been saved.
      if (!this.created) return;
      out.startObject("usage-schema");
      try {
        byte[] errors = this.log.toByteArray();
        if (errors.length > 0) {
          out.field("status", "error");
          out.field("errors", new String(errors, StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_ELEMENT);
        } else {
          out.field("status", "success");
          out.field("name", this.outputFile.getName());
        }
      } finally {
        out.endObject();
      }
    }

  }

}
