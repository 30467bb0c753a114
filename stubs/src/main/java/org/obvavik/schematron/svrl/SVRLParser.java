// Small replacement of an outside library (schematron), written from its callers.
// The SVRL is read by ph-schematron.
package org.obvavik.schematron.svrl;

import com.helger.schematron.svrl.SVRLMarshaller;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;

import java.io.Reader;

import org.obvavik.schematron.SchematronException;
import org.xml.sax.InputSource;

/**
 * Reads Schematron validation reports (SVRL).
 */
public final class SVRLParser {

  private SVRLParser() {
  }

  /**
   * @param reader The SVRL.
   * @return The report.
   * @throws SchematronException If it is not SVRL.
   */
  public static SVRL parse(Reader reader) throws SchematronException {
    SVRLMarshaller marshaller = new SVRLMarshaller(false);
    SchematronOutputType output;
    try {
      output = marshaller.read(new InputSource(reader));
    } catch (RuntimeException ex) {
      throw new SchematronException("Unable to parse SVRL: " + ex.getMessage(), ex);
    }
    if (output == null) throw new SchematronException("Unable to parse SVRL");
    return new SVRL(output);
  }

}
