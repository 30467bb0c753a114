/*
 * Holds in-memory content as a media type plus a byte array, both given at construction and
 * returned by the accessors as stored.
 */
package com.obvavik.ai.prompt;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Raw data, stored as bytes.
 *
 */
public class DataContent extends BinaryContent {

  private final String mediaType;

  private final byte[] bytes;

  public DataContent(String mediaType, byte[] bytes) {
    this.mediaType = mediaType;
    this.bytes = bytes;
  }

  @Override
  public String mediaType() {
    return mediaType;
  }

  @Override
  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == null || getClass() != o.getClass()) return false;

    DataContent that = (DataContent) o;
    // Equality and hash compare the byte contents rather than the array reference, so two copies
    // of the same data are equal.
    return mediaType.equals(that.mediaType) && Arrays.equals(bytes, that.bytes);
  }

  @Override
  public int hashCode() {
    int result = mediaType.hashCode();
    result = 31 * result + Arrays.hashCode(bytes);
    return result;
  }

  @Override
  public String toString() {
    // Shows only the byte count, so large payloads are not dumped into the string.
    return "DataContent{" +
        mediaType +
        ", length=" + bytes.length +
        '}';
  }
}
