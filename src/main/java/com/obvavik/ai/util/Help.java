/*
 * Loads help articles stored as PSML files under the application's help folder and renders them as
 * trimmed markdown. One shared set of markdown options, built once, is applied to every article
 * through a new serializer per call.
 */
package com.obvavik.ai.util;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

public class Help {

  /**
   * Images are dropped, cross-references become plain text and superscripts and subscripts use
   * Unicode characters, so the output is text only.
   */
  private static final MarkdownOutputOptions MARKDOWN_OUTPUT_OPTIONS = new MarkdownOutputOptions.Builder()
          .designator(MarkdownOutputOptions.DesignatorStyle.PLAIN)
          .image(MarkdownOutputOptions.ImageFormat.NONE)
          .block(MarkdownOutputOptions.BlockFormat.LABELED)
          .table(MarkdownOutputOptions.TableFormat.NORMALIZED)
          .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
          .xref(MarkdownOutputOptions.XrefFormat.TEXT)
          .build()
          .bold(MarkdownOutputOptions.BoldFormat.DOUBLE_ASTERISK)
          .italic(MarkdownOutputOptions.ItalicFormat.ASTERISK);

  private Help() {}

  public static Path getHelpRoot() {
    // The root is the weborganic/help folder under the context path from Settings.
    return new File(Settings.getContextPath(), "weborganic/help").toPath();
  }

  /**
   * The path is resolved relative to the help root. A path that does not exist or is not a regular
   * file yields an empty string instead of an exception, while read failures propagate as
   * IOException.
   */
  public static String loadArticleAsMarkdown(String path) throws IOException {
    Path p = getHelpRoot().resolve(Path.of(path));
    if (!Files.exists(p) || !Files.isRegularFile(p)) return "";

    // The try-with-resources closes the reader even when loading or serialization fails.
    try (Reader r = Files.newBufferedReader(p)) {
      PSMLElement document = PSML.load(r);
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(MARKDOWN_OUTPUT_OPTIONS);

      StringBuilder out = new StringBuilder();
      serializer.serialize(document, out);
      return out.toString().trim();
    }
  }
}
