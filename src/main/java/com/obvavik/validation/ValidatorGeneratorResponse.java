/*
 * Generator response that sends output only through the UniversalPrinter passed at construction;
 * the PrintWriter and XMLWriter accessors return null.
 */
package com.obvavik.validation;

import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

public class ValidatorGeneratorResponse extends GeneratorResponseBase {

  private UniversalPrinter _uni = null;

  public ValidatorGeneratorResponse(UniversalPrinter uni) {
    _uni = uni;
  }

  @Override
  public PrintWriter getPrinter() {
    return null;
  }

  @Override
  public XMLWriter getXMLWriter() {
    return null;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    return _uni;
  }

}
