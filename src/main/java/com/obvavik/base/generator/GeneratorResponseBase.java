package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * A generator response writing its output to a writer and keeping its status.
 *
 * <p>The dispatcher gives it a buffer and the output type it chose, runs the generator, calls
 * {@link #finish()}, then sends either the error (status, {@link #getErrorID()},
 * {@link #getMessage()}) or the buffer with the status and the media type of the output type.
 */
public class GeneratorResponseBase implements GeneratorResponse {

  private final Writer out;

  private final OutputType type;

  private GeneratorStatus status = GeneratorStatus.OK;

  private ErrorID errorID;

  private String message;

  private UniversalPrinter universal;

  private XMLWriter xml;

  private PrintWriter printer;

  /**
   * A response writing XML to its own buffer.
   */
  public GeneratorResponseBase() {
    this(new StringWriter(), OutputType.XML);
  }

  /**
   * @param out  Where the output goes.
   * @param type The type of output the universal printer writes (XML or JSON).
   */
  public GeneratorResponseBase(Writer out, OutputType type) {
    this.out = out;
    this.type = type;
  }

  /**
   * @return The type of output the universal printer writes.
   */
  public OutputType getOutputType() {
    return this.type;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    // Created on first use and then reused, so output written through several calls continues in
    // one document. All three writers share the same output, so a generator uses only one of them.
    if (this.universal == null) this.universal = UniversalPrinter.newWriter(this.out, this.type);
    return this.universal;
  }

  @Override
  public XMLWriter getXMLWriter() {
    if (this.xml == null) this.xml = new XMLWriterImpl(this.out);
    return this.xml;
  }

  @Override
  public PrintWriter getPrinter() {
    if (this.printer == null) this.printer = new PrintWriter(this.out);
    return this.printer;
  }

  /**
   * Completes the output: ends what the universal printer left open and flushes the writers.
   */
  public void finish() {
    // Ends the structures the universal printer left open and flushes the text printer. A writer
    // that was never requested is not created here.
    if (this.universal != null) this.universal.close();
    if (this.printer != null) this.printer.flush();
  }

  @Override
  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  @Override
  public void setError(GeneratorStatus status, String message) {
    // An error reported this way leaves the error ID null.
    setError(status, null, message);
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id) {
    // The ID must not be null, because its message is read here.
    setError(status, id, id.message());
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id, String message) {
    // Each call replaces any earlier error and status.
    this.status = status;
    this.errorID = id;
    this.message = message;
  }

  @Override
  public GeneratorStatus getStatus() {
    return this.status;
  }

  @Override
  public ErrorID getErrorID() {
    return this.errorID;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

}
