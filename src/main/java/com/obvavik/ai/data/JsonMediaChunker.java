/*
 * Flattens JSON into one line per non-null scalar, keyed by a path of "/name" and "[index]" steps,
 * so {"a":{"b":[1,2]}} gives "/a/b[0]: 1" and "/a/b[1]: 2". Content that does not parse becomes a
 * single normalized plain-text chunk.
 */
package com.obvavik.ai.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Flattens JSON content into "path: value" lines.
 */
public final class JsonMediaChunker implements SimpleMediaChunker {

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Creates a JSON media chunker.
   */
  public JsonMediaChunker() {
  }

  @Override
  public boolean supports(String mediatype) {
    // Also matches suffixed types such as application/ld+json.
    return "application/json".equals(mediatype) || mediatype.endsWith("+json");
  }

  @Override
  public List<String> chunk(String content) {
    try {
      List<String> lines = new ArrayList<>();
      // The root starts with an empty path.
      flatten(JSON.readTree(content), "", lines);
      return lines;
    } catch (Exception ex) {
      // Not JSON after all: the text as it is
      return List.of(MediaChunkers.normalizePlainText(content));
    }
  }

  private static void flatten(JsonNode node, String path, List<String> lines) {
    if (node.isObject()) {
      for (Map.Entry<String, JsonNode> field : node.properties()) {
        flatten(field.getValue(), path + "/" + field.getKey(), lines);
      }
    } else if (node.isArray()) {
      for (int i = 0; i < node.size(); i++) {
        flatten(node.get(i), path + "[" + i + "]", lines);
      }
    } else if (!node.isNull()) {
      // A bare scalar at the root has an empty path and is written as "/".
      lines.add((path.isEmpty() ? "/" : path) + ": " + MediaChunkers.normalizeInlineText(node.asText()));
    }
  }
}
