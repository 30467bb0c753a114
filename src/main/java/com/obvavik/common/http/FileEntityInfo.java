package com.obvavik.common.http;

import java.io.File;

/**
 * The entity information of a file, read when made.
 */
public final class FileEntityInfo implements EntityInfo {

  private final String mediaType;

  private final long lastModified;

  private final long length;

  /**
   * @param file      The file.
   * @param mediaType Its media type.
   */
  public FileEntityInfo(File file, String mediaType) {
    this.mediaType = mediaType;
    // The date and length are read once, so later changes to the file are not seen. java.io.File
    // gives 0 for both when the file is missing.
    this.lastModified = file.lastModified();
    this.length = file.length();
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  @Override
  public long lastModified() {
    return this.lastModified;
  }

  @Override
  public long getContentLength() {
    return this.length;
  }

  /**
   * @return A weak tag from the length and date, for example <code>W/"1234-1700000000000"</code>.
   */
  @Override
  public String eTag() {
    // The tag is weak, so the strong comparison of If-Match never matches it and gives 412.
    return "W/\"" + this.length + "-" + this.lastModified + "\"";
  }

}
