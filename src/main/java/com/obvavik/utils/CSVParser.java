package com.obvavik.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line of a CSV file into its fields.
 */
public final class CSVParser {

  private CSVParser() {
  }

  /**
   * Splits a line at its commas. A field in double quotes may hold commas, and two double quotes
   * in it stand for one; the quotes around it are removed.
   *
   * @param line A line of a CSV file, e.g. <code>Jane,"Smith, Jr",jane@example.org</code>
   * @return Its fields, one for an empty line.
   */
  public static String[] parse(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        // Inside quotes, a doubled quote adds one quote and ++i skips its second half.
        if (c != '"') field.append(c);
        else if (i + 1 < line.length() && line.charAt(i + 1) == '"') field.append(line.charAt(++i));
        else quoted = false;
      } else if (c == '"') {
        // A quote in the middle of a field also starts quoting: a"b,c"d gives the single field
        // ab,cd.
        quoted = true;
      } else if (c == ',') {
        fields.add(field.toString());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    // The last field is always added, so "" gives one empty field and "a," gives "a" and "". An
    // unclosed quote keeps the rest of the line.
    fields.add(field.toString());
    return fields.toArray(new String[0]);
  }

}
