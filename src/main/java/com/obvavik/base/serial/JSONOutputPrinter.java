package com.obvavik.base.serial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamWriteFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Prints objects, collections and fields as JSON.
 *
 * <p>The output is one JSON object: what is printed at the top goes into it by name, so an object
 * "version" printed alone gives <code>{"version":{...}}</code>. Inside an array, objects and values
 * keep no names. The top object is ended by {@link #close()}.
 */
public final class JSONOutputPrinter implements OutputPrinter {

  /**
   * With AUTO_CLOSE_TARGET off, closing the generator leaves the writer open for its owner.
   */
  private static final JsonFactory FACTORY = JsonFactory.builder()
      .disable(StreamWriteFeature.AUTO_CLOSE_TARGET).build();

  private final JsonGenerator json;

  /** For each array or object open, whether it is an array. */
  private final Deque<Boolean> arrays = new ArrayDeque<>();

  /**
   * Whether the top object was written. It is written on the first name or in close().
   */
  private boolean started;

  /**
   * Makes close() run once; it is set only after the close succeeds.
   */
  private boolean closed;

  /**
   * @param out Where the JSON goes.
   */
  public JSONOutputPrinter(Writer out) {
    try {
      this.json = FACTORY.createGenerator(out);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void startObject(String name) {
    write(() -> {
      name(name);
      // The name comes first because name() looks at the enclosing entry of the stack, before this
      // one is pushed.
      this.json.writeStartObject();
      this.arrays.push(false);
    });
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    startObject(name);
  }

  @Override
  public void endObject() {
    write(() -> {
      // Pops whatever entry is innermost; the caller keeps starts and ends paired.
      this.arrays.pop();
      this.json.writeEndObject();
    });
  }

  @Override
  public void startCollection(String name) {
    write(() -> {
      name(name);
      this.json.writeStartArray();
      this.arrays.push(true);
    });
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    startCollection(name);
  }

  @Override
  public void endCollection() {
    write(() -> {
      this.arrays.pop();
      this.json.writeEndArray();
    });
  }

  @Override
  public void field(String name, String value) {
    write(() -> {
      name(name);
      this.json.writeString(value);
    });
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    field(name, value);
  }

  @Override
  public void field(String name, long value) {
    write(() -> {
      name(name);
      this.json.writeNumber(value);
    });
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    field(name, value);
  }

  @Override
  public void field(String name, double value) {
    write(() -> {
      name(name);
      this.json.writeNumber(value);
    });
  }

  @Override
  public void field(String name, boolean value) {
    write(() -> {
      name(name);
      this.json.writeBoolean(value);
    });
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    field(name, value);
  }

  @Override
  public void field(String name, String[] values) {
    if (values == null) {
      // A null array is written as a JSON null under its name.
      field(name, (String) null);
      return;
    }
    write(() -> {
      name(name);
      this.json.writeArray(values, 0, values.length);
    });
  }

  @Override
  public void optionalField(String name, String value) {
    if (value != null) field(name, value);
  }

  @Override
  public void flush() {
    write(() -> {
      this.json.flush();
    });
  }

  /**
   * Ends every array and object still open, the top object included; later calls do nothing.
   */
  @Override
  public void close() {
    if (this.closed) return;
    write(() -> {
      // A printer closed with nothing written still gives "{}".
      if (!this.started) start();
      while (!this.arrays.isEmpty()) {
        // The top object is on the stack too, pushed by start(), so this loop also ends it.
        if (this.arrays.pop()) this.json.writeEndArray();
        else this.json.writeEndObject();
      }
      // Closing the generator flushes its buffer into the writer.
      this.json.close();
      this.closed = true;
    });
  }

  /** Runs a write, its I/O error unchecked: the printers' callers declare none. */
  private static void write(Write write) {
    try {
      write.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private interface Write {
    void run() throws IOException;
  }

  /** Writes the name of what comes next, unless it is an item of an array. */
  private void name(String name) throws IOException {
    if (!this.started) start();
    // The stack is never empty here: start() has pushed the top object, and it stays until
    // close(). Inside an array no field name is written, so items are anonymous.
    if (!this.arrays.peek()) this.json.writeFieldName(name);
  }

  private void start() throws IOException {
    this.started = true;
    this.json.writeStartObject();
    this.arrays.push(false);
  }
}
