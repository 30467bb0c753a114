package com.obvavik.ai.core;

import com.obvavik.db.model.Member;

import java.util.Map;

import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.Response;
import com.obvavik.ai.prompt.PromptTemplate;

/**
 * Interface to allow different AI providers/models to be implemented.
 *
 */
public interface IntelligenceProviderClient {

  /**
   * @param template     the prompt template
   * @param member       the current member
   * @param parameters   the parameters for the prompt template
   *
   * @return the result of calling the AI model
   *
   * @throws IntelligenceConfigException any missing key config
   * @throws IntelligenceException any errors from the provider
   */
  Response<MessageResponse> askModel(PromptTemplate template, Member member,
      Map<String, String> parameters) throws IntelligenceConfigException, IntelligenceException;

}
