package com.obvavik.common.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that stops parsing at fatal errors only (badly formed XML), and ignores
 * warnings and recoverable errors instead of printing them to the console as parsers do by
 * default.
 */
public final class FatalErrorHandler implements ErrorHandler {

  @Override
  public void warning(SAXParseException ex) {
    // ignored
  }

  @Override
  public void error(SAXParseException ex) {
    // recoverable: ignored
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    // Rethrowing the parse exception ends the parse, and the caller gets the position of the badly
    // formed XML.
    throw ex;
  }

}
