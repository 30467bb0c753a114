package com.obvavik.ai.data;

import java.util.List;

/// Serializes supported media content into searchable text.
public interface SimpleMediaChunker {
  /// Indicates whether this serializer handles the media type.
  ///
  /// @param mediatype the PSML media type
  ///
  /// @return true if this serializer should handle the media type
  boolean supports(String mediatype);

  /// Serializes the media content into searchable text parts.
  ///
  /// @param content the media content
  ///
  /// @return the searchable text parts
  List<String> chunk(String content);
}
