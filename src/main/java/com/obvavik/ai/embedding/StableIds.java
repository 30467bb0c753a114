package com.obvavik.ai.embedding;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Ids of chunks that stay the same across runs, so that embedding a document again replaces its
 * chunks.
 */
public final class StableIds {

  private StableIds() {
  }

  /**
   * @return The id of a chunk of a document in a group.
   */
  public static UUID toUUID(long groupid, long uriid, String fragment, int sequence) {
    // Example: group 1, URI 2, fragment "f", sequence 0 hashes "uri:1:2:f:0". The "uri:" and
    // "help:" prefixes keep documents and help in separate names.
    return of("uri:" + groupid + ":" + uriid + ":" + fragment + ":" + sequence);
  }

  /**
   * @return The id of a chunk of a help article.
   */
  public static UUID toUUID(String path, String fragment, int sequence) {
    return of("help:" + path + ":" + fragment + ":" + sequence);
  }

  private static UUID of(String name) {
    // A name-based (version 3, MD5) UUID: the same name always gives the same id.
    return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
  }
}
