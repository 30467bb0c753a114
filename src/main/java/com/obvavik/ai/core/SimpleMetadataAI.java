/*
 * Runs one chat call for small AI generators: it checks the AI settings, resolves the model and
 * its client, builds the prompt from a template and parameters, and sends it with redaction. Each
 * failure sets an error status on the generator response and returns null, so callers must check
 * for null before using the result. Helpers cap content length and parse and format
 * comma-separated label lists.
 */
package com.obvavik.ai.core;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.prompt.Content;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Shared helpers for simple AI generators that only need a prompt, a model call, and a
 * parsed response.
 */
public final class SimpleMetadataAI {

  /**
   * Measured in String length, that is UTF-16 units.
   */
  static final int DEFAULT_MAX_CONTENT_LENGTH = 40000;

  private SimpleMetadataAI() {
  }

  public static @Nullable AIResponse chat(final GeneratorRequest req,
                                          final GeneratorResponse res,
                                          final PromptTemplate template,
                                          final Map<String, String> parameters,
                                          final RedactionEngine redaction,
                                          final Logger logger) {
    return chat(req, res, template, parameters, null, redaction, logger);
  }

  public static @Nullable AIResponse chat(final GeneratorRequest req,
                                          final GeneratorResponse res,
                                          final PromptTemplate template,
                                          final Map<String, String> parameters,
                                          final @Nullable Content additionalContent,
                                          final RedactionEngine redaction,
                                          final Logger logger) {
    final AIConfig config = AIConfig.getInstance();
    // The model is read before the enabled check but used only after it.
    final String model = req.getParameter(StandardParameters.model, config.getModelsConfig().defaultSmallModel());

    if (!config.isEnabled()) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not enabled");
      return null;
    }

    if (!config.getModelsConfig().hasModel(model)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The model is not supported.");
      return null;
    }

    final ChatApiClient client = ChatApiClients.getByModel(model);
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for this model, check configuration.");
      return null;
    }

    try {
      Prompt prompt = template.toPrompt(parameters);
      // The extra content is added as user content on a copy built from the template's prompt.
      if (additionalContent != null) {
        prompt = Prompt.builder(prompt).addUser(additionalContent).build();
      }
      final AIChatRequest chatRequest = new AIChatRequest(model, prompt, redaction);
      return client.chat(chatRequest);
    } catch (final IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return null;
    } catch (final IntelligenceException ex) {
      logger.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return null;
    }
  }

  /**
   * For example 0 or -5 gives 40000, and 3000000000 is clamped to Integer.MAX_VALUE.
   */
  public static int getMaxContentLength(final GeneratorRequest req) {
    // Falls back to the default when the parameter is missing or not positive
    final long max = req.getParameter("max-content-length", (long) DEFAULT_MAX_CONTENT_LENGTH);
    if (max < 1)
      return DEFAULT_MAX_CONTENT_LENGTH;
    return (int) Math.min(max, Integer.MAX_VALUE);
  }

  public static String limitContent(final String content, final int max) {
    if (content.length() <= max)
      return content;

    // The marker is added after the cut, so the result is longer than max: max 10 on a
    // 25-character text gives 10 characters plus the marker.
    return content.substring(0, max) + "\n\n[Content truncated]";
  }

  /**
   * Trims each part, drops empty ones and removes duplicates in first-seen order: "b, a ,,b" gives
   * [b, a].
   */
  public static List<String> parseLabels(final @Nullable String labels) {
    if (labels == null || labels.isBlank())
      return List.of();

    final LinkedHashSet<String> names = new LinkedHashSet<>();
    for (final String label : Strings.split(labels, ',')) {
      final String trimmed = label.trim();
      if (!trimmed.isEmpty()) {
        names.add(trimmed);
      }
    }
    return new ArrayList<>(names);
  }

  /**
   * Writes each label on its own "- " line ending in a newline; an empty list gives an empty
   * string.
   */
  public static String formatLabelList(final List<String> labels) {
    final StringBuilder out = new StringBuilder();
    for (final String label : labels) {
      out.append("- ").append(label).append('\n');
    }
    return out.toString();
  }
}
