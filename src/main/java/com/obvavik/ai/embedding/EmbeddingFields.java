/*
 * Fixed metadata keys that are stored with each embedded segment and used in store filters, plus
 * the suffix that names help groups.
 */
package com.obvavik.ai.embedding;

public final class EmbeddingFields {
  public static final String DOC_KEY_FIELD = "doc_key";
  public static final String GROUP_ID_FIELD = "group_id";
  public static final String GROUP_NAME_FIELD = "group_name";
  public static final String HELP_FLAG_FIELD = "is_help";
  public static final String ID_FIELD = "id";
  public static final String MODIFIED_FIELD = "modified";
  public static final String MEDIATYPE_FIELD = "mediatype";
  public static final String PATH_FIELD = "path";
  public static final String FRAGMENT_FIELD = "fragment";
  public static final String URIID_FIELD = "uriid";
  public static final String DOC_TITLE_FIELD = "doc_title";
  public static final String DOC_TYPE_FIELD = "doc_type";
  /**
   * Appended to an owner name, this forms that owner's help group name; used alone, it names the
   * system help group.
   */
  public static final String HELP_GROUP_NAME = "-help";

  private EmbeddingFields() {
  }
}
