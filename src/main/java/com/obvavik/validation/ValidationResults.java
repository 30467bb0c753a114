/*
 * Wraps the outcome of one validation: either stored results (SVRL bytes and a validity flag) or
 * an error message with a schema-not-found flag, chosen by which constructor is used. Validity,
 * validated state and SVRL text are derived from the stored results, and failed assertions are
 * parsed from the SVRL on first request and then kept.
 */
package com.obvavik.validation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.svrl.SVRLParser;

/**
 * Holds the results of the validation before they are cached or returned to the user.
 */
public class ValidationResults {

  private final CachedResults _results;
  private final boolean _cacheable;
  private final boolean _schemaNotFound;
  private final String _errorMessage;
  /**
   * Null until the first listFailedAssertions call, then holds the parsed list for later calls.
   */
  private List<String> _failedAssertions = null;
  private final boolean _urlMetadataRequested;

  /**
   * Error outcome: with no results, isValid and wasValidated return false and the result is never
   * cacheable.
   */
  public ValidationResults(String error, boolean schemaNotFound) {
    _results = null;
    _errorMessage = error;
    _cacheable = false;
    _schemaNotFound = schemaNotFound;
    _urlMetadataRequested = false;
  }

  public ValidationResults(CachedResults results, boolean cacheable, boolean urlMetadataRequested) {
    _results = results;
    _errorMessage = null;
    _cacheable = cacheable;
    _schemaNotFound = false;
    _urlMetadataRequested = urlMetadataRequested;
  }

  public String getSVRLResults() {
    // Decodes the stored bytes as UTF-8 on each call.
    return _results == null ? null : new String(_results.getSVRLResults(), StandardCharsets.UTF_8);
  }

  public boolean isValid() {
    return _results != null && _results.isValid();
  }

  /**
   * True both for error outcomes and for validated documents whose results are invalid.
   */
  public boolean hasError() {
    return !this.isValid();
  }

  public String getErrorMessage() {
    return _errorMessage;
  }

  /**
   * Lazily load the failed assertions list.
   */
  public List<String> listFailedAssertions() {
    if (_failedAssertions == null)
      _failedAssertions = this.loadFailedAssertions();

    return _failedAssertions;
  }

  private List<String> loadFailedAssertions() {

    try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(_results.getSVRLResults()),
        StandardCharsets.UTF_8)) {
      // Parse the SVRL
      return SVRLParser.parse(reader).getFailedAsserts()
          .stream()
          .map(assertOrReport -> assertOrReport.getText().toPlainText())
          .collect(Collectors.toList());
    } catch (IOException | SchematronException ex) {
      // A read or parse failure yields a one-item list holding the exception message, which is
      // then kept like a real result.
      return Collections.singletonList(ex.getMessage());
    }

  }

  public boolean wasValidated() {
    return _results != null;
  }

  public boolean areCacheable() {
    return _cacheable;
  }

  public boolean wasSchemaNotFound() {
    return _schemaNotFound;
  }

  public boolean urlMetadataRequested() {
    return _urlMetadataRequested;
  }

  protected CachedResults getCachedResults() {
    return _results;
  }
}
