package com.obvavik.search.help;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the help files to index in the help index.
 */
public final class HelpIndexingThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexingThread.class);

  private HelpIndexingThread() {
  }

  /**
   * @param root The folder of the help files.
   * @return The paths of the PSML files under it, relative to it with '/' between folders, sorted;
   *         none if the folder cannot be read.
   */
  public static List<String> listPSMLFiles(Path root) {
    // A missing folder, or a file in its place, gives no files and logs no error.
    if (!Files.isDirectory(root)) return List.of();
    // The stream of Files.walk throws UncheckedIOException if a subfolder fails during the walk,
    // so both exceptions are caught.
    try (Stream<Path> files = Files.walk(root)) {
      // Separators become '/' so paths match on every platform, e.g. "guides\intro.psml" becomes
      // "guides/intro.psml". Sorting keeps the order stable.
      return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".psml"))
          .map(p -> root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/")).sorted().toList();
    } catch (IOException | UncheckedIOException ex) {
      LOGGER.error("Unable to list the help files in {}", root, ex);
      return List.of();
    }
  }

}
