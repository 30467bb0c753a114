package com.obvavik.base.xml;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.Validator;

/**
 * Creates the Schematron validators the program uses: ISO Schematron schemas, compiled to XSLT 2,
 * reporting in SVRL.
 */
public final class Schematron {

  private Schematron() {
  }

  /**
   * Compiles a Schematron schema.
   *
   * @param schema The schema: a stream source with a stream or a system ID (a resource that does
   *               not exist gives a stream source with neither).
   * @return A validator for the schema.
   * @throws SchematronException If there is no schema or it cannot be compiled.
   */
  public static Validator newValidator(Source schema) throws SchematronException {
    // && binds before ||: refused when not a stream source, or when it has neither a stream nor a
    // system ID. A stream source with only a reader is refused too.
    if (!(schema instanceof StreamSource stream) || stream.getInputStream() == null && stream.getSystemId() == null)
      throw new SchematronException("No Schematron schema to compile");
    return Validator.compile(stream);
  }

}
