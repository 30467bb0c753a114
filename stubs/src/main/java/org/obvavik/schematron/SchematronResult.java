// Small replacement of an outside library (schematron), written from its callers.
package org.obvavik.schematron;

import java.io.StringReader;

import org.obvavik.schematron.svrl.SVRL;
import org.obvavik.schematron.svrl.SVRLParser;

/**
 * The result of a validation: its report in SVRL.
 */
public final class SchematronResult {

  /** The SVRL report. */
  private final String svrl;

  /** The report parsed. */
  private final SVRL output;

  /**
   * @param svrl The SVRL report.
   * @throws SchematronException If it cannot be parsed.
   */
  SchematronResult(String svrl) throws SchematronException {
    this.svrl = svrl;
    this.output = SVRLParser.parse(new StringReader(svrl));
  }

  /**
   * @return Whether no assertion failed.
   */
  public boolean isValid() {
    return this.output.getFailedAsserts().isEmpty();
  }

  /**
   * @return Whether an assertion failed or a report was made.
   */
  public boolean hasAsserts() {
    return !isValid() || this.output.hasReports();
  }

  /**
   * @return The SVRL report.
   */
  public String getSVRLAsString() {
    return this.svrl;
  }

  /**
   * @return The SVRL report parsed.
   */
  public SVRL toSchematronOutput() {
    return this.output;
  }

}
