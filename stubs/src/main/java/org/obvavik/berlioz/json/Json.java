// Small replacement of an outside library (berlioz), written from its callers.
package org.obvavik.berlioz.json;

import java.io.Writer;

/**
 * Entry point to the JSON writers.
 */
public final class Json {

  private Json() {
  }

  /**
   * @param writer Where the JSON goes.
   * @return A new JSON writer.
   */
  public static JsonWriter newWriter(Writer writer) {
    return new JsonWriter(writer);
  }
}
