/*
 * Defines URI-related errors, each constant pairing a fixed numeric ID with a message, which the
 * ErrorID interface exposes through id() and message(). All IDs fall in the 0x3000 range.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ErrorID;

/**
 * Error IDs relating to URIs: documents, folders, fragments and external URLs (0x3000 range).
 */
public enum URIErrorID implements ErrorID {

  /**
   * IDs run without gaps from 0x3001 to 0x3016 (0x300A to 0x300F in the middle), so every constant
   * has a distinct value; a new error takes 0x3017.
   */
  URI_NOT_FOUND(0x3001, "URI not found."),
  INVALID_URL(0x3002, "Invalid URL."),
  EXISTING_URL(0x3003, "There is already a URI with this URL."),
  INVALID_URL_DOMAIN(0x3004, "The domain of the URL is not allowed for its URL type."),
  INVALID_URL_MEDIATYPE(0x3005, "The media type of the URL is not allowed for its URL type."),
  INVALID_SIZE(0x3006, "Invalid size."),
  INVALID_PSML_CONFIG_FILE(0x3007, "Invalid PSML configuration file."),
  ILLEGAL_FILENAME(0x3008, "Illegal file name."),
  NOT_A_FOLDER(0x3009, "The URI is not a folder."),
  NO_DEFAULT_GROUPURI(0x300A, "The group has no default group folder."),
  IN_ANOTHER_DEFAULT_GROUP_FOLDER(0x300B, "The folder is in the default group folder of another group."),
  NO_URIS_TO_PROCESS(0x300C, "No URIs to process."),
  ILLEGAL_ARCHIVE(0x300D, "The archive folder cannot be archived."),
  ALREADY_ARCHIVED(0x300E, "The URI is already archived."),
  NOT_ARCHIVED(0x300F, "The URI is not archived."),
  FRAGMENT_NOT_FOUND(0x3010, "Fragment not found."),
  FRAGMENT_INVALID(0x3011, "Invalid fragment ID."),
  FRAGMENT_CASE_MISMATCH(0x3012, "A fragment with this ID exists with a different case."),
  FRAGMENT_CREATION_ERROR(0x3013, "Unable to create the fragment."),
  EDIT_NOT_FOUND(0x3014, "Edit not found."),
  VALIDATION_ERROR(0x3015, "The content is not valid."),
  XREF_PROCESSING_ERROR(0x3016, "Unable to process the cross-references.");

  /** Error ID. */
  private final int id;

  /** Error message. */
  private final String message;

  /**
   * An enum constructor is implicitly private, so the constants above are the only instances and
   * each ID-message pair is fixed when the class loads.
   */
  URIErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  /**
   * Returns the numeric code given in the constant's declaration, e.g. 0x3001 (12289) for
   * URI_NOT_FOUND.
   */
  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

}
