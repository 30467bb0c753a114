package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xml.Schematron;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Validate given set with the PSML schema and schematron file
 */
public final class ValidatePSML implements LoadingThreadAction {

  /**
   * Attribute name set to "true" on a metadata PSML file whenever one of its validation steps
   * reports errors, so that later stages can see the failure.
   */
  public static final String VALIDATION_FAILED = "com.obvavik.load.validation_failed";

  /**
   * The parent loading thread
   */
  private final LoadingThread parent;

  /**
   * Template resources for the group owner
   */
  private TemplateFiles resources = null;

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
   * Flag indicating whether or not to report validation errors as warnings only. <b>Default is false.</b>
   */
  private boolean errorsAreWarnings = false;

  /**
   * Schematron validators cached by resource key.
   */
  private final Map<String, Validator> validators = new HashMap<>();

  /**
   * Create a new instance with the given parent
   *
   * @param dad
   *          the thread that is the parent
   */
  ValidatePSML(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public String name() {
    return "Validate";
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

  public void setErrorsAsWarnings(boolean warnings) {
    this.errorsAreWarnings = warnings;
  }

  /**
   * Validate the given files with the ObvaVik PSML schema and schematron file
   */
  public void run(Collection<IncomingFile> files) {
    if (files == null || files.isEmpty()) return;

    this.total = files.size();

    // Load template resources
    if (this.resources == null) {
      // Falls back to the "default" template when the group has no owner; the resources are built
      // once and reused across runs.
      Template kit = new Template(this.parent.getGroupOwner() == null ? "default" : this.parent.getGroupOwner());
      this.resources = new TemplateFiles(kit);
    }

    // A single file fails the load directly inside validate(); with several files each problem is
    // only reported and one failure is raised at the end, so every file still gets checked.
    boolean error = false, onlyOne = files.size() == 1;
    for (IncomingFile file : files) {
      this.alreadyDone++;
      if ("xml".equalsIgnoreCase(file.getExtension()) || "psml".equalsIgnoreCase(file.getExtension())) {
        boolean success = validate(file, onlyOne);
        // Sticky flag: once one file has failed, later successes do not clear it.
        if (!error) error = !success;
        // Checked after each validated file, so a cancel leaves alreadyDone short of total and
        // raises no failure for files already seen.
        if (this.cancelled) return; // cancel
      }
    }
    if (!onlyOne && error && !this.errorsAreWarnings) {
      this.parent.fail("Validation failed, see process logs for more details");
    }
  }

  /**
   * Validate the PSML code with the XML schema and then the schematron, and check
   * well-formedness if the file could not be validated.
   *
   * @param toValidate    The file to validate
   * @param failIfError   <code>true</code> if a failure is triggered when an
   *                      error is detected; <code>false</code> otherwise
   *
   * @return <code>true</code> if no error was found or validation was cancelled;
   *         <code>false</code> otherwise.
   */
  protected boolean validate(IncomingFile toValidate, boolean failIfError) {
    // cancel now
    if (this.cancelled) return true;

    boolean validated = false;

    // Only ".psml" paths (case-insensitive) get the level, schema and schematron checks; ".xml"
    // files go straight to the well-formedness check.
    if (toValidate.getPath().toLowerCase().endsWith(".psml")) {
      String level = toValidate.getAttribute("level");
      // Metadata PSML must have level "metadata" and all other PSML level "portable"; a null level
      // fails both checks and is printed as "null".
      if (toValidate.isMetadataPSML() && !"metadata".equals(level)) {
        // With errorsAreWarnings set, a problem is never a failure, even for a single file; it is
        // logged as a warning and false is still returned.
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("Only PSML files with level \"metadata\" are allowed in the META-INF folder, "+toValidate.getPath()+" has level \""+level+"\"");
        else
          this.parent.updateStatus(this.errorsAreWarnings? Status.WARNING : Status.ERROR, "Only PSML files with level \"metadata\" are allowed in the META-INF folder, "+toValidate.getPath()+" has level \""+level+"\"");
        return false;
      } else if (!toValidate.isMetadataPSML() && !"portable".equals(level)) {
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("Only PSML files with level \"portable\" are allowed, "+toValidate.getPath()+" has level \""+level+"\"");
        else
          this.parent.updateStatus(this.errorsAreWarnings ? Status.WARNING : Status.ERROR, "Only PSML files with level \"portable\" are allowed, "+toValidate.getPath()+" has level \""+level+"\"");
        return false;
      }

      // test XML schema first (even for bad XML syntax, the PSML schema will give the most useful errors)
      ValidationResult result = validateWithSchema("psml-portable", toValidate);
      // Schema errors stop here, so schematron runs only on files that passed the schema.
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();

        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? Status.WARNING : Status.ERROR, "Schema error found for "+toValidate.getPath()+": "+e);
        }
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+toValidate.getPath()+" is invalid ("+errors.size()+
              (errors.size() == 1? " schema error" : " schema errors")+" found)");
        }

        if (toValidate.isMetadataPSML()) {
          toValidate.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      }
      // store result for later
      validated = result.isValidated();

      // cancel now
      if (this.cancelled) return true;

      // test schematron next
      result = validateWithSchematron("psml-portable", toValidate);
      // An error from the schematron step itself, such as a missing validator, comes back as a
      // single error and is reported the same way as failed assertions.
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();

        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? Status.WARNING : Status.ERROR, "Schematron error found for "+toValidate.getPath()+": "+e);
        }
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+toValidate.getPath()+" is invalid ("+errors.size()+
              (errors.size() == 1? " schematron error" : " schematron errors")+" found)");
        }

        if (toValidate.isMetadataPSML()) {
          toValidate.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      }
      // store result for later
      validated = validated || result.isValidated();

      // cancel now
      if (this.cancelled) return true;
    }

    // now check well-formedness
    if (!validated) {
      ValidationResult result = validateWellFormed(toValidate);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();

        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? Status.WARNING : Status.ERROR, "Error found for "+toValidate.getPath()+": "+e);
        }

        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+toValidate.getPath()+" is invalid ("+errors.size()+
              (errors.size()==1? " error" : " errors")+" found)");
        }
        if (toValidate.isMetadataPSML()) {
          toValidate.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      }
      // store result for later
      validated = validated || result.isValidated();
    }

    // all good!
    if (validated) {
      this.parent.updateStatus(Status.INPROGRESS, "File "+toValidate.getFile().getName()+" is valid.");
    } else {
      // A file that passed only because nothing could check it is still accepted, but flagged with
      // a warning.
      this.parent.updateStatus(Status.WARNING, "File "+toValidate.getFile().getName()+" was not validated because no schema could be found.");
    }

    return true;
  }

  /**
   * Validates the file against the given XML schema.
   *
   * @param schemaName The schema to use, for instance <i>psml-portable</i>
   * @param original   The file to validate
   *
   * @return The validation result with the schema errors found, if any.
   */
  private ValidationResult validateWithSchema(String schemaName, IncomingFile original) {
    // Resolved through the "ps:" scheme by XMLHelpers; the schema file must follow the
    // "<name>.xsd" naming under this package.
    String schemaPath = "ps://com/obvavik/load/"+schemaName+".xsd";

    InputStream reader = null;
    String error = null;
    try {
      reader = new FileInputStream(original.getFile());
      // Marked validated even when the returned error list is empty or null; a null list means
      // hasErrors() is false.
      return new ValidationResult(true, XMLHelpers.validateXmlFileWithSchemaReturnErrors(reader, schemaPath, null));
    } catch (SAXException ex) {
      error = "Error when validating file: "+ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: "+ex.getMessage();
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        // A close failure is reported only when no earlier error was recorded, so the first cause
        // wins.
        if (error == null) error = "Error when closing stream of file: "+ex.getMessage();
      }
    }
    return new ValidationResult(false, error);
  }

  /**
   * Validates the file using the given schematron schema.
   *
   * @param schematronName The schematron file to use, for instance <i>psml-portable</i>
   * @param original       The file to validate
   *
   * @return The validation result with the failed assertions, if any.
   */
  private ValidationResult validateWithSchematron(String schematronName, IncomingFile original) {
    String error = null;
    InputStream reader = null;
    InputStream schematronStream = null;
    try {
      // use default schematron file
      String key = "/com/obvavik/load/"+schematronName+".sch";
      // Opened on every call even when a cached validator exists; the finally block closes it
      // either way.
      schematronStream = ValidatePSML.class.getResourceAsStream(key);

      // load validator
      Validator validator = loadSchematronValidator(key, schematronStream);
      if (validator == null) return new ValidationResult(false, "Schematron validator cannot be created");

      // stream the source file to validate
      reader = new FileInputStream(original.getFile());

      // validate
      Map<String, Object> parameters = Collections.singletonMap("max-xrefs", GlobalSettings.getInt("maxForwardXRefs", 3000)); // carry through system parameter set in settings
      SchematronResult result = validator.validate(new StreamSource(reader), parameters);

      // return errors if any
      List<String> errors = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
      return new ValidationResult(true, errors);
    } catch (SchematronException ex) {
      // Any failure here yields validated=false with one error, which validate() treats as a
      // schematron error, not as "no schema found".
      error = "Error when validating file:, "+ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: "+ex.getMessage();
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        if (error == null) error = "Error when closing stream of file: "+ex.getMessage();
      }
      try {
        if (schematronStream != null) schematronStream.close();
      } catch (IOException ex) {
        if (error == null) error = "Error when closing stream of schematron: "+ex.getMessage();
      }
    }
    return new ValidationResult(false, error);
  }

  /**
   * Load the schematron validator, reusing a cached one if available.
   *
   * @param key    the key of the schematron resource
   * @param schema the schematron schema stream
   * @return the validator, or <code>null</code> if it could not be created
   */
  private Validator loadSchematronValidator(String key, InputStream schema) {
    // Find validator
    Validator validator = this.validators.get(key);
    if (validator == null) {
      try {
        // Create validator
        validator = Schematron.newValidator(new StreamSource(schema));
      } catch (SchematronException ex) {
        // On failure nothing is cached, so the next file tries to build the validator again and
        // reports the same error again.
        this.parent.updateStatus(Status.ERROR, "Failed to load schematron schema "+key+": "+ex.getMessage());
        return null;
      }
      this.validators.put(key, validator);
    }
    return validator;
  }

  /**
   * @param original the file to validate.
   * @return The result of the well-formedness check with the errors found, if any.
   */
  private ValidationResult validateWellFormed(IncomingFile original) {
    try {
      // try-with-resources closes the stream; errors from open, read and close all map to one
      // unvalidated result.
      try (InputStream reader = new FileInputStream(original.getFile())) {
        return new ValidationResult(true, XMLHelpers.validateWellFormednessReturnErrors(reader));
      }
    } catch (IOException | SAXException ex) {
      return new ValidationResult(false, "Error when validating file: "+ex.getMessage());
    }
  }

  /**
   * validated means a checker actually processed the file; errors may be null, which counts as no
   * errors.
   */
  private static final class ValidationResult {

    private final boolean _validated;
    private final Collection<String> _errors;

    ValidationResult(boolean validated, Collection<String> errors) {
      this._validated = validated;
      this._errors = errors;
    }

    ValidationResult(boolean validated, String errors) {
      this._validated = validated;
      // A null or empty message becomes a null error list, so validateWithSchema with no recorded
      // error reports no errors.
      this._errors = errors == null || errors.isEmpty() ? null : Collections.singleton(errors);
    }

    boolean isValidated() {
      return this._validated;
    }

    Collection<String> errors() {
      return this._errors;
    }

    boolean hasErrors() {
      return this._errors != null && this._errors.size() > 0;
    }

  }

}
