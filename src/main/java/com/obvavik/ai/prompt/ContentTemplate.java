package com.obvavik.ai.prompt;

import java.util.List;
import java.util.Map;

/**
 * A portion of the prompt template which can be combined after applying properties
 * to the template.
 *
 */
public interface ContentTemplate {

  List<Content> getContents(Map<String, String> parameters) throws TemplateException;

  /**
   * Templates without placeholders need not override this; the default is an empty list.
   */
  default List<String> placeholders() {
    return List.of();
  }
}
