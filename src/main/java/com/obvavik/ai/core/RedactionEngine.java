package com.obvavik.ai.core;

import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Replaces configured literals to anonymise content and restores them afterwards.
 *
 */
public final class RedactionEngine {

  /** An engine that redacts nothing. */
  public static final RedactionEngine NOP = new RedactionEngine(new Properties());

  /** The map of strings to replace in a forward (redact) direction */
  private final Map<String, String> forward;

  /** The map of strings to replace in a backward (un-redact) direction */
  private final Map<String, String> backward;

  /**
   * Build a redaction engine with given properties.
   *
   * @param properties Properties containing information about strings to redact.
   */
  RedactionEngine(Properties properties) {
    // Keys are the literals to hide and values their replacements.
    forward = properties.stringPropertyNames().stream().collect(Collectors.toMap(Function.identity(), properties::getProperty));
    // Where two keys share a value, un-redacting gives that value back as one of them.
    backward = properties.stringPropertyNames().stream().collect(Collectors.toMap(properties::getProperty, Function.identity(), (first, _) -> first));
  }

  /**
   * Return a redaction engine for the given group.
   *
   * @param group     the current group
   *
   * @return the redaction engine for the group or one with no redactions if there are none
   *
   * @throws IntelligenceConfigException any errors finding or reading the redaction file
   */
  public static RedactionEngine getInstance(Group group) throws IntelligenceConfigException {
    var resources = new TemplateFiles(group.getOwnerDirectory());
    File promptFile = resources.findFile("ai/redaction.properties");
    Properties properties = new Properties();
    // With no redaction file the engine has empty maps and returns its input unchanged.
    if (promptFile != null && promptFile.exists()) {
      try (Reader reader = new FileReader(promptFile, StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (Exception ex) {
        // The cause is not attached, so the parse or read error detail is lost.
        throw new IntelligenceConfigException("Unable to load redaction rules");
      }
    }
    return new RedactionEngine(properties);
  }

  /**
   * Redact an input stream. Not cached.
   *
   * @param in the input stream
   *
   * @return the updated input stream
   *
   * @throws IOException thrown if any i/o issues arise
   */
  public InputStream redact(InputStream in) throws IOException {
    return swap(in, this.forward);
  }

  /**
   * Unredact an input stream. Not cached.
   *
   * @param in the input stream
   *
   * @return the updated input stream
   *
   * @throws IOException thrown if any i/o issues arise
   */
  public InputStream unRedact(InputStream in) throws IOException {
    return swap(in, this.backward);
  }

  /**
   * Redact a string
   *
   * @param in the input string
   *
   * @return the updated string
   */
  public String redact(String in) {
    return swap(in, this.forward);
  }

  /**
   * Unredact a string
   *
   * @param in the input string
   *
   * @return the updated string
   */
  public String unRedact(String in) {
    return swap(in, this.backward);
  }

  /**
   * Perform in-stream replacement of literals.
   *
   * @param in the input stream
   * @param map the replacement map
   *
   * @return the updated input stream
   *
   * @throws IOException any IO errors from the stream
   */
  private static InputStream swap(InputStream in, Map<String, String> map) throws IOException {
    // With an empty map the original stream is returned as is, not a copy.
    if (map.isEmpty())
      return in;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line = reader.readLine();
      while (line != null) {
        // Line endings are normalised to '\n' and any trailing newline is dropped.
        out.write(swap(line, map).getBytes(StandardCharsets.UTF_8));
        line = reader.readLine();
        if (line != null) {
          out.write('\n'); // We consume readLine removing newline chars
        }
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Perform string replacement of literals.
   *
   * @param in the input string
   * @param map the replacement map
   *
   * @return the updated string
   */
  private static String swap(String in, Map<String, String> map) {
    if (in.isEmpty() || map.isEmpty())
      return in;
    StringBuilder result = new StringBuilder(in);
    // Map iteration order is unspecified, so overlapping keys can give different results between
    // runs.
    for (var entry : map.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (key.isEmpty())
        continue;
      int index = 0;
      while ((index = result.indexOf(key, index)) != -1) {
        result.replace(index, index + key.length(), value);
        // Skipping past the inserted value stops a replacement that contains its own key from
        // looping forever.
        index += value.length();
      }
    }
    return result.toString();
  }

}
