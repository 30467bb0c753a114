package com.obvavik.ai.embedding;

import com.obvavik.ai.util.Help;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finds the help articles to embed: the PSML files under the help folder.
 */
public final class HelpScanner {

  /**
   * @return The references to the help articles, by path relative to the help folder; none when
   *         there is no help folder.
   * @throws EmbeddingException If the help folder cannot be read.
   */
  public List<HelpArticleReference> scan() throws EmbeddingException {
    Path root = Help.getHelpRoot();
    // A missing help folder is not an error. It gives an empty list.
    if (!Files.isDirectory(root)) return List.of();
    // try-with-resources closes the directory handles that Files.walk holds open.
    try (Stream<Path> files = Files.walk(root)) {
      // Sorted by path, so the scan order stays the same across runs.
      return files.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".psml"))
          .sorted()
          .map(p -> new HelpArticleReference(root.relativize(p), p.toFile().lastModified()))
          .toList();
    } catch (IOException ex) {
      throw new EmbeddingException("Unable to scan the help folder", ex);
    }
  }
}
