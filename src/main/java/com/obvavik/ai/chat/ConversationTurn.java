package com.obvavik.ai.chat;

/**
 * One turn of a conversation with the assistant.
 *
 * @param role "user" for the member's question, "assistant" for the model's answer.
 * @param text The text of the turn.
 */
public record ConversationTurn(String role, String text) {

  /**
   * @return Whether the member said it.
   */
  public boolean isUser() {
    // The comparison is exact and case-sensitive, so a role of "User" or null is neither user nor
    // assistant.
    return "user".equals(this.role);
  }

  /**
   * @return Whether the assistant said it.
   */
  public boolean isAssistant() {
    return "assistant".equals(this.role);
  }

}
