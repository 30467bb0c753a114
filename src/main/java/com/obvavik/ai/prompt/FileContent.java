/*
 * Represents content backed by a file on disk: the media type is derived from the file name at
 * construction, while the bytes are read on the first getBytes call and kept for later calls.
 */
package com.obvavik.ai.prompt;

import com.obvavik.ai.util.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.jspecify.annotations.Nullable;

/**
 * File content, retrieving the data as a Base64 string.
 *
 */
public class FileContent extends BinaryContent implements Serializable {

  private final File file;

  private final String mediaType;

  /**
   * Transient, so a deserialized instance rereads the file on its next getBytes call.
   */
  private transient byte @Nullable [] bytes;

  FileContent(File file) {
    this.file = file;
    this.mediaType = MediaTypes.forFilename(file.getName());
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  public File getFile() {
    return file;
  }

  @Override
  public byte[] getBytes() {
    if (this.bytes != null)
      return this.bytes;
    try {
      // A read failure is rethrown unchecked, since getBytes declares no checked exception.
      this.bytes = Files.readAllBytes(this.file.toPath());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return this.bytes;
  }

  @Override
  public String toString() {
    return "FileContent{" +
        mediaType +
        ", file=" + file +
        '\'' +
        '}';
  }

}
