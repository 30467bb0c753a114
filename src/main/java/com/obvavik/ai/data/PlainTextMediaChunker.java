package com.obvavik.ai.data;

import java.util.List;

/// Serializes plain text content.
public final class PlainTextMediaChunker implements SimpleMediaChunker {
  /// Creates a plain text media chunker.
  public PlainTextMediaChunker() {
    // default constructor
  }

  @Override
  public boolean supports(String mediatype) {
    // This is the last chunker in the list and catches any "text/" type not matched earlier.
    return mediatype.startsWith("text/");
  }

  @Override
  public List<String> chunk(String content) {
    // The content is never split here; size limits are applied later by the packing step.
    return List.of(MediaChunkers.normalizePlainText(content));
  }
}
