package com.obvavik.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Applies a comma-separated list of named transforms to a file name or a folder path:
 * "charfolding" (accents removed), "lowercase", "underscore" (white space to '_') and "trim"
 * (spaces and underscores removed at both ends). Unknown names are ignored.
 */
public final class FilenameTransform {

  private FilenameTransform() {
  }

  /**
   * @param name       The file name
   * @param transforms The transforms to apply, in order, separated by commas
   * @return The transformed name
   */
  public static String transform(String name, String transforms) {
    String out = name;
    // Transforms run in list order and empty or unknown names are skipped. Example: " Été Photo "
    // with "charfolding,lowercase,underscore,trim" gives "_ete_photo_" after underscore, then
    // "ete_photo".
    for (String t : transforms.split(",")) {
      switch (t.trim()) {
        case "charfolding" -> out = Normalizer.normalize(out, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        case "lowercase" -> out = out.toLowerCase(Locale.ROOT);
        case "underscore" -> out = out.replaceAll("\\s+", "_");
        case "trim" -> out = out.replaceAll("^[\\s_]+|[\\s_]+$", "");
        default -> { }
      }
    }
    return out;
  }

  /**
   * Transforms each folder of a path, keeping its slashes.
   *
   * @param path       The path ("a/b/")
   * @param transforms The transforms to apply, separated by commas
   * @return The transformed path
   */
  public static String transformPath(String path, String transforms) {
    // Limit -1 keeps trailing empty parts, so "a/b/" keeps its last slash; empty parts are left as
    // they are, so leading and doubled slashes survive.
    String[] parts = path.split("/", -1);
    for (int i = 0; i < parts.length; i++) {
      if (!parts[i].isEmpty()) parts[i] = transform(parts[i], transforms);
    }
    return String.join("/", parts);
  }

}
