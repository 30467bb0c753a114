package com.obvavik.ai.core;

/**
 * The AI settings lack or misstate something a provider needs (a key, a region, ...).
 */
public class IntelligenceConfigException extends IntelligenceException {

  /**
   * @param message What is missing or wrong.
   */
  public IntelligenceConfigException(String message) {
    // No cause is kept. Handlers that catch IntelligenceException catch this too.
    super(message);
  }

}
