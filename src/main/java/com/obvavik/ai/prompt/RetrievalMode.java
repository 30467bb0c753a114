/*
 * Names three retrieval modes, with ALL holding every one; value() gives the lowercase name and
 * of() parses one back ignoring case.
 */
package com.obvavik.ai.prompt;

import java.util.EnumSet;
import java.util.Set;

public enum RetrievalMode {
  NONE, GROUP, HELP;

  public static final Set<RetrievalMode> ALL = EnumSet.allOf(RetrievalMode.class);

  public String value() {
    return this.name().toLowerCase();
  }

  public static RetrievalMode of(String value) { return RetrievalMode.valueOf(value.toUpperCase()); }

}
