package com.obvavik.ai.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the readable lines of a Mermaid diagram: its statements without comments or styling.
 */
public final class MermaidMediaChunker implements SimpleMediaChunker {

  /**
   * Creates a Mermaid media chunker.
   */
  public MermaidMediaChunker() {
  }

  @Override
  public boolean supports(String mediatype) {
    return "text/vnd.mermaid".equals(mediatype) || "text/x-mermaid".equals(mediatype);
  }

  @Override
  public List<String> chunk(String content) {
    List<String> lines = new ArrayList<>();
    // \R matches any line break, "\r\n" included.
    for (String line : content.split("\\R")) {
      String l = MediaChunkers.normalizeInlineText(line);
      // The checks run on the normalised line, so indented comments and styling lines are dropped
      // too. The trailing space means a bare "style" line is kept.
      if (l.isEmpty() || l.startsWith("%%") || l.startsWith("style ") || l.startsWith("classDef ")
          || l.startsWith("linkStyle ")) continue;
      lines.add(l);
    }
    return lines;
  }
}
