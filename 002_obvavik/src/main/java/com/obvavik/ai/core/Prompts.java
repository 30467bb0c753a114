package com.obvavik.ai.core;

import com.obvavik.ai.GenerateAnswer;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.XmlFormat;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Manages the retrieval of prompt template files.
 *
 */
public final class Prompts {

  private Prompts() {}

  /**
   * Validate a prompt ID to ensure that it only contains word characters.
   *
   * @param promptId the ID to check
   * @return true if the id is valid
   */
  public static boolean isValidPromptId(@Nullable String promptId) {
    // alphanumeric and underscore, of at least length 1, and no more than 63
    return promptId == null || promptId.matches("^\\w{1,63}$");
  }

  /**
   * @param promptId the ID, which should correspond to a filename without extension
   * @param group    the current group
   *
   * @return the corresponding prompt template from the group's directory or null if not found/parsed
   */
  public static @Nullable PromptTemplate getPromptTemplate(@Nullable String promptId, Group group) {
    if (promptId == null || !isValidPromptId(promptId)) {
      return null;
    }
    var resources = new TemplateFiles(group.getOwnerDirectory());
    // The ID check prevents path traversal, since word characters cannot contain separators or
    // dots.
    File promptFile = resources.findFile("ai/prompt" + File.separator + promptId + ".xml");
    if (promptFile == null) {
      return null;
    }
    try {
      // Parse failures return null, so callers cannot distinguish a broken template from a missing
      // one.
      return XmlFormat.parse(promptFile);
    } catch (IOException | ParseException ex) {
      LoggerFactory.getLogger(GenerateAnswer.class).error("Unable to parse prompt file", ex);
      return null;
    }
  }

}
