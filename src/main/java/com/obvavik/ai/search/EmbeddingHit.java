/*
 * Carries one vector-search match: the similarity score plus the chunk text and the document
 * metadata stored alongside it. Hits are built from a retrieved Content or a bare TextSegment by
 * reading fixed metadata keys and filling defaults for the optional ones. They are written out
 * field by field through print.
 */
package com.obvavik.ai.search;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.ContentMetadata;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record EmbeddingHit (
    double score,

    UUID id,
    String docKey,
    String path,
    boolean isHelp,
    String docTitle,
    String docType,
    String mediatype,
    @Nullable Long uriid,
    String fragment,
    int sequence,
    Long groupId,
    String groupName,
    LocalDateTime modified,
    String key,
    String text) implements UniversallyPrintable {

  /**
   * The score comes from the content's metadata, not from the segment, so content with no score
   * entry yields NaN rather than an error.
   */
  public static EmbeddingHit fromContent(Content content) {
    double score = toScore(content);
    return fromTextSegment(content.textSegment(), score);
  }

  /**
   * Missing required keys (id, doc_key, path, mediatype and key) make requireNonNull throw a
   * NullPointerException. Optional keys fall back to fixed values, e.g. a missing sequence becomes
   * 0 and a missing group_name becomes -help.
   */
  public static EmbeddingHit fromTextSegment(TextSegment segment, double score) {
    Metadata metadata = segment.metadata();

    UUID id = Objects.requireNonNull(metadata.getUUID("id"));
    String docKey = Objects.requireNonNull(metadata.getString("doc_key"));
    String path = Objects.requireNonNull(metadata.getString("path"));
    String docTitle = Objects.toString(metadata.getString("doc_title"), "");
    String docType = Objects.toString(metadata.getString("doc_type"), "default");
    String mediatype = Objects.requireNonNull(metadata.getString("mediatype"));
    Long uriid = metadata.getLong("uriid");
    Integer isHelpRaw = metadata.getInteger("is_help");
    // Only an integer value of exactly 1 counts as help; 0, any other number or a missing key
    // gives false.
    boolean isHelp = isHelpRaw != null && isHelpRaw == 1;
    String fragment = Objects.toString(metadata.getString("fragment"), "default");
    Integer sequenceRaw = metadata.getInteger("sequence");
    int sequence = sequenceRaw == null ? 0 : sequenceRaw;
    Long groupIdRaw = metadata.getLong("group_id");
    // The primitive default means hits built here never carry a null groupId, even though the
    // component type is Long.
    long groupId = groupIdRaw == null ? -1L : groupIdRaw;
    String groupName = Objects.toString(metadata.getString("group_name"), "-help");
    // The modified value must be present and in ISO local date-time form, otherwise parsing
    // throws.
    LocalDateTime modified = LocalDateTime.parse(metadata.getString("modified"));
    String key = Objects.requireNonNull(metadata.getString("key"));

    return new EmbeddingHit(score, id, docKey, path, isHelp, docTitle, docType, mediatype, uriid, fragment, sequence, groupId, groupName, modified, key, segment.text());
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("embedding");
    out.field("score", score);
    out.field("id", id.toString());
    out.field("key", key);
    out.field("doc-key", docKey);
    out.field("is-help", isHelp);
    out.field("path", path);
    out.field("doc-title", docTitle);
    out.field("doc-type", docType);
    out.field("mediatype", mediatype);
    out.field("sequence", sequence);
    out.field("fragment", fragment);
    out.field("modified", modified.toString());
    out.field("text", text);
    out.field("group-id", groupId.longValue());
    out.field("group-name", groupName);
    // uriid is optional, so the field is omitted rather than written as null.
    if (uriid != null) {
      out.field("uriid", uriid.longValue());
    }
    out.endObject();
  }

  /**
   * Accepts any Number or a numeric string, e.g. the string "0.83" parses to 0.83; a non-numeric
   * string makes parseDouble throw NumberFormatException.
   */
  private static double toScore(Content content) {
    Object s = content.metadata().get(ContentMetadata.SCORE);
    if (s == null) return Double.NaN;
    if (s instanceof Number n) return n.doubleValue();
    return Double.parseDouble(String.valueOf(s));
  }
}
