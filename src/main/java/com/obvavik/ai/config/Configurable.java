package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;

import java.util.Map;
import java.util.TreeMap;

/**
 * A part of the AI configuration that holds named settings, read from the attributes of its
 * element in <code>ai.xml</code>.
 */
public interface Configurable {

  /**
   * @return The settings by name.
   */
  Map<String, String> config();

  /**
   * @param name The name of the setting.
   * @param def  The value when the setting is absent or empty.
   * @return The value of the setting.
   */
  default String getProperty(String name, String def) {
    String value = config().get(name);
    // An empty value counts as absent, so url="" falls back to the default.
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * Prints the settings as fields, in order of name, leaving out secrets (names that contain
   * "key" or "secret").
   *
   * @param out The printer.
   */
  default void printFields(OutputPrinter out) {
    // Copied into a TreeMap so that the fields print in name order whatever the order of the
    // underlying map.
    for (Map.Entry<String, String> e : new TreeMap<>(config()).entrySet()) {
      String name = e.getKey();
      // The match is a case-sensitive substring, so "api-key" is hidden while "API-KEY" is
      // printed, and so is any name merely containing "key".
      if (!name.contains("key") && !name.contains("secret")) out.field(name, e.getValue());
    }
  }

}
