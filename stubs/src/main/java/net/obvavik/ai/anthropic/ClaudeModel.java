// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

/**
 * Claude models, by their id at Anthropic and at AWS Bedrock.
 */
public enum ClaudeModel {

  CLAUDE_3_7_SONNET_20250219("claude-3-7-sonnet-20250219", "anthropic.claude-3-7-sonnet-20250219-v1:0");

  private final String id;

  private final String bedrock;

  ClaudeModel(String id, String bedrock) {
    this.id = id;
    this.bedrock = bedrock;
  }

  /**
   * @return The model's id at Anthropic.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return The model's id at AWS Bedrock.
   */
  public String getBedrock() {
    return this.bedrock;
  }

}
