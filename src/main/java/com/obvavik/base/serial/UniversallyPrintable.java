package com.obvavik.base.serial;

import java.io.PrintStream;

/**
 * An object that can print itself as XML or JSON through an output printer.
 */
public interface UniversallyPrintable {

  /**
   * @param out The printer to print this object to.
   */
  void print(OutputPrinter out);

  /**
   * Prints this object as text; by default its XML.
   *
   * @param out The stream to print to.
   */
  default void print(PrintStream out) {
    // A printer with its own buffer returns the XML written so far as its text.
    XMLOutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    out.println(xml);
  }

}
