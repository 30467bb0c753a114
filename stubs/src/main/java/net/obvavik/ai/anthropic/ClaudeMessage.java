// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

import java.util.List;
import java.util.Locale;

/**
 * A message of a conversation: its role and its content blocks.
 */
public final class ClaudeMessage {

  /** Who says it. */
  public enum Role { USER, ASSISTANT }

  private final Role role;

  private final List<ClaudeContent> contents;

  /**
   * @param role     Who says it.
   * @param contents Its content blocks.
   */
  public ClaudeMessage(Role role, List<ClaudeContent> contents) {
    this.role = role;
    this.contents = List.copyOf(contents);
  }

  public Role getRole() {
    return this.role;
  }

  /**
   * @return The role as the API writes it, e.g. "user".
   */
  public String getRoleAsString() {
    return this.role.name().toLowerCase(Locale.ROOT);
  }

  public List<ClaudeContent> getContents() {
    return this.contents;
  }

}
