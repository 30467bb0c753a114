package com.obvavik.ai.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Group name prefixes.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param prefixes Group name prefixes, e.g. [a, a/b, a/c/d, x/y/z].
   * @return The prefixes that no other prefix of the list starts, in order and once each, e.g.
   *         [a, x/y/z]: the groups of the others are among theirs.
   */
  public static List<String> highest(List<String> prefixes) {
    List<String> highest = new ArrayList<>();
    for (String p : prefixes) {
      // A prefix already taken is skipped, so duplicates appear once.
      boolean covered = highest.contains(p);
      for (String q : prefixes) {
        // This is a plain string prefix test, so "ab" is covered by "a" just as "a/b" is.
        if (!q.equals(p) && p.startsWith(q)) covered = true;
      }
      if (!covered) highest.add(p);
    }
    return highest;
  }

}
