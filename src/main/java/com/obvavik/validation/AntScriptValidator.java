package com.obvavik.validation;

import com.obvavik.base.xml.Schematron;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to validate an ANT script using a Schematron schema.
 *
 */
public final class AntScriptValidator {

  /**
   * The expected parent folders for the ANT scripts according to the schematron schema.
   */
  public static final Collection<String> PARENT_FOLDERS = Arrays.asList(
      "publish",
      "export",
      "process",
      "upload",
      "upload-preview"
  );

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AntScriptValidator.class);


  /**
   * The schematron validator. Used for all methods and all instances.
   */
  private static Validator validator = null;

  /**
   * Whether the file was valid
   */
  private boolean valid;

  /**
   * The list of errors found in the file (if any)
   */
  private final List<String> _errors = new ArrayList<>();


  /**
   * The schema is loaded once and shared by every instance through the static field; if loading
   * fails the error is only logged and the field stays null, so the next constructor call tries
   * again.
   */
  public AntScriptValidator() {
    // Create the validator if necessary
    if (validator == null) {
      // Create the schematron
      String schema = "/com/obvavik/developer/ant-script.sch";
      try (InputStream in = AntScriptValidator.class.getResourceAsStream(schema)) {
        validator = Schematron.newValidator(new StreamSource(in));
      } catch (IOException | SchematronException ex) {
        LOGGER.error("Failed to load schematron schema for ANT scripts", ex);
      }
    }
  }

  /**
   * Validates the specified ANT script using the schematron schema.
   *
   * @param file ANT script to validate
   */
  public void validateScript(File file) {
    // Clearing first means errors from a previous script never leak into this result; the stream
    // overload resets again, which is harmless.
    reset();
    try (FileInputStream in = new FileInputStream(file)) {
      validateScript(in);
    } catch (IOException ex) {
      // The cause may be absent, in which case the message ends with the text "null".
      String cause = ex.getCause() != null? ex.getCause().getMessage() : null;
      _errors.add("Failed to load ANT script: "+ex.getMessage()+": "+cause);
    }
  }

  /**
   * Validates the specified ANT script using the schematron schema.
   *
   * @param in  An input stream with the ANT build file as source
   */
  public void validateScript(InputStream in) {
    // Starting from invalid means any exception path leaves wasValid() returning false.
    reset();
    try {
      Source source = new StreamSource(in);
      SchematronResult result = validator.validate(source);
      if (result.hasAsserts()) {
        List<String> errors = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
        _errors.addAll(errors);
      }
      // Valid only when no failed assertions were collected; a script with only successful reports
      // still counts as valid.
      valid = _errors.isEmpty();
    } catch (SchematronException ex) {
      // On a Schematron failure the valid flag stays false from reset(), and the error list holds
      // a single message.
      String cause = ex.getCause() != null? ex.getCause().getMessage() : null;
      _errors.add("Failed to validate ANT script "+ex.getMessage()+": "+cause);
    }
  }

  /**
   * @return a list of errors, as expected by Schematron
   */
  public List<String> getErrors() {
    // The live internal list is returned, so a later validateScript call clears what the caller
    // holds.
    return _errors;
  }

  /**
   * @return Whether the file validated OK
   */
  public boolean wasValid() {
    return this.valid;
  }

  private void reset() {
    this._errors.clear();
    this.valid = false;
  }

}
