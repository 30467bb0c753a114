package com.obvavik.ai.prompt;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Classes implementing this interface provide access to meta data about an
 * AI prompt excluding the actual prompt itself.
 */
public interface PromptBase {

  /**
   * Returns the identifier of a prompt.
   *
   * @return the prompt ID
   */
  String getId();

  /**
   * Returns the maximum number of tokens that the response is allowed to contain.
   *
   * @return the maximum number of tokens in the response
   */
  int getMaxTokens();

  /**
   * Returns the model to use.
   *
   * <p>If the value returned here is null, then
   * the default model for the provider will
   * be used.</p>
   *
   * @return the model or <code>null</code> if
   *   the default model should be used
   */
  @Nullable String getModel();

  /**
   * Returns the randomness that the AI must use to generate a response.
   *
   * @return A floating point value in the range <code>[0, 1]</code>.
   */
  double getTemperature();

  /**
   * Returns the title of the prompt.
   *
   * @return the title of the prompt.
   */
  @Nullable String getTitle();

  /**
   * Returns the type of the prompt.
   *
   * <p>Prompt type protects you against sending the wrong prompt.</p>
   *
   * @return the type of the prompt
   */
  String getType();

  /**
   * Returns the mode used to retrieve data from the database (if any) and send to the AI.
   *
   * @return the mode the prompt will use.
   */
  RetrievalMode getRetrieval();

  /**
   * Returns the options available for retrieving data on this prompt.
   *
   * @return the options
   */
  Set<RetrievalMode> getRetrievalOptions();

  /**
   * Returns the maximum number of chunks that can be retrieved to generate the prompt.
   *
   * @return the maximum number of chunks.
   */
  int getMaxChunks();

  /**
   * Returns the maximum number of documents that can be retrieved to generate the prompt.
   *
   * @return the maximum number of documents.
   */
  int getMaxDocs();
}
