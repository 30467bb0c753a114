package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The projects whose groups the AI module works on (embeddings, the assistant): all of them, or
 * those named.
 *
 * @param all   <code>true</code> for every project.
 * @param names The names of the projects included.
 */
public record ProjectsConfig(boolean all, Set<String> names) implements UniversallyPrintable {

  /** No project. */
  public static final ProjectsConfig NOTHING = new ProjectsConfig(false, Set.of());

  public ProjectsConfig {
    names = Set.copyOf(Objects.requireNonNull(names, "names cannot be null"));
  }

  /**
   * @param group The name of a group or of a project, e.g. "acme-authors" or "acme".
   * @return <code>true</code> if it is an included project or one of its groups.
   */
  public boolean includes(String group) {
    // When all is true, names are ignored.
    if (this.all) return true;
    for (String project : this.names) {
      // Matching is by prefix plus hyphen: project "acme" includes "acme" and "acme-authors" but
      // not "acmeco".
      if (group.equals(project) || group.startsWith(project + "-")) return true;
    }
    return false;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("projects");
    out.field("all", this.all);
    // A sorted copy, so the names print in a stable order.
    out.field("names", new TreeSet<>(this.names).toArray(new String[0]));
    out.endObject();
  }

}
