/*
 * Turns a ranked list of documents into their article texts in rank order, loading each distinct
 * path once through Help.loadArticleAsMarkdown. A load failure is logged and that document is left
 * out, so the result can be shorter than the input.
 */
package com.obvavik.ai.search;

import com.obvavik.ai.util.Help;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the content of ranked help documents as markdown, skipping duplicate paths.
 */
public final class DocumentRetriever {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentRetriever.class);

  private DocumentRetriever() {}

  public static List<String> retrieveContent(List<RankedDocument> rankedDocuments) {
    List<String> contents = new ArrayList<>(rankedDocuments.size());
    Set<String> included = new HashSet<>();
    for (RankedDocument rankedDocument : rankedDocuments) {
      String path = rankedDocument.path();
      if (!included.contains(path)) {
        try {
          String article = Help.loadArticleAsMarkdown(path);
          contents.add(article);
        } catch (IOException ex) {
          LOGGER.error("Failed to load article {}", path, ex);
        }
        // The path is marked after the attempt whether it succeeded or failed, so a path that
        // failed to load is not tried again for a later document sharing it.
        included.add(path);
      }
    }
    return contents;
  }

}
