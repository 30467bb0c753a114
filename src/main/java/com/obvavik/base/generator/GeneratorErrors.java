package com.obvavik.base.generator;

/**
 * How error IDs are shown to clients.
 */
public final class GeneratorErrors {

  private GeneratorErrors() {
  }

  /**
   * Formats an error ID as four upper-case hexadecimal digits, so 4097 gives "0x1001".
   *
   * @param id The error ID.
   * @return The ID as shown in error responses.
   */
  public static String format(int id) {
    // %04X pads to at least four digits but never truncates, so 65536 gives "0x10000".
    return String.format("0x%04X", id);
  }

}
