package com.obvavik.utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;

/**
 * Expands templates of names and IDs such as "{$ui.title}" or "DOC-{YYYY}-{NNNN}": in braces,
 * "$name" is the value of a parameter; otherwise 'N' letters give the number padded to their count,
 * "YYYY"/"YY", "MM", "DD" and "WW" the year, month, day and week of the date; other characters stay.
 */
public final class DynamicStrings {

  private DynamicStrings() {
  }

  /**
   * @param template   The template
   * @param parameters The parameter values by name
   * @param nb         The number for the 'N' counters
   * @param date       The date for the date fields
   * @return The expanded string
   * @throws ParseException If a brace is not closed
   */
  public static String process(String template, Map<String, String> parameters, int nb, Date date) throws ParseException {
    // The calendar uses the default time zone and locale, which also decide the week numbering.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // An unknown parameter expands to "".
    return replace(template, g -> g.startsWith("$") ? parameters.getOrDefault(g.substring(1), "") : expand(g, nb, cal));
  }

  /**
   * Turns a template into a SQL LIKE pattern matching the strings it gives for the number nb,
   * whatever the parameters and date: these become '%'.
   *
   * @param template   The template
   * @param nb         The number for the 'N' counters
   * @param transforms The names of the {@link FilenameTransform} transforms to apply
   * @param path       true for a folder path (transformed folder by folder)
   * @return The pattern
   * @throws ParseException If a brace is not closed
   */
  public static String toSQLLike(String template, int nb, String transforms, boolean path) throws ParseException {
    // Runs of '%' collapse to one, so "{$a}{$b}" gives "%".
    String like = replace(template, g -> g.startsWith("$") ? "%" : expand(g, nb, null)).replaceAll("%+", "%");
    String t = transforms == null ? "" : transforms;
    return path ? FilenameTransform.transformPath(like, t) : FilenameTransform.transform(like, t);
  }

  /** Replaces each brace group of the template by the value the function gives for its content. */
  private static String replace(String template, Function<String, String> value) throws ParseException {
    StringBuilder out = new StringBuilder();
    int pos = 0;
    // Text outside braces, including a lone '}', is copied unchanged. Braces do not nest.
    for (int open = template.indexOf('{'); open != -1; open = template.indexOf('{', pos)) {
      // The first '}' ends the group, so "{a{b}" has the content "a{b".
      int close = template.indexOf('}', open);
      if (close == -1) throw new ParseException("Unclosed '{' in " + template, open);
      out.append(template, pos, open).append(value.apply(template.substring(open + 1, close)));
      pos = close + 1;
    }
    return out.append(template.substring(pos)).toString();
  }

  /** Expands a brace group of counters and date fields. */
  private static String expand(String group, int nb, Calendar cal) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < group.length()) {
      char c = group.charAt(i);
      int j = i;
      while (j < group.length() && group.charAt(j) == c) j++;
      int n = j - i;
      String v = switch (c) {
        // The number is used even in LIKE patterns, so each pattern matches a single counter
        // value.
        case 'N' -> String.valueOf(nb);
        case 'Y' -> cal == null ? "%" : String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added.
        case 'M' -> cal == null ? "%" : String.valueOf(cal.get(Calendar.MONTH) + 1);
        case 'D' -> cal == null ? "%" : String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        case 'W' -> cal == null ? "%" : String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
        // Any other characters, lower case letters included, are copied as they are.
        default -> group.substring(i, j);
      };
      // YY keeps the last two digits of the year. Y or YYY gives the full year, unpadded.
      if (c == 'Y' && n == 2 && !"%".equals(v)) v = v.substring(v.length() - 2);
      else if ("NMDW".indexOf(c) >= 0 && !"%".equals(v)) v = "0".repeat(Math.max(0, n - v.length())) + v;
      out.append(v);
      i = j;
    }
    return out.toString();
  }

}
