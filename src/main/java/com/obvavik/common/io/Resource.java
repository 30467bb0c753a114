package com.obvavik.common.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file served as a resource, with its content once loaded in memory.
 */
public final class Resource {

  /** The file. */
  private final File file;

  /** The content in memory, <code>null</code> until loaded or set. */
  private volatile byte[] content;

  /**
   * @param file The file of the resource
   */
  public Resource(File file) {
    this.file = file;
  }

  /**
   * @return The file of the resource
   */
  public File getFile() {
    return this.file;
  }

  /**
   * @return The content in memory, <code>null</code> if neither loaded nor set
   */
  public byte[] getContent() {
    return this.content;
  }

  /**
   * @param content The content to hold in memory (such as a compressed copy)
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * Loads the content of the file in memory.
   *
   * @throws IOException If the file cannot be read
   */
  public void loadContent() throws IOException {
    // Replaces any content set earlier, such as a compressed copy, with the raw bytes of the file.
    this.content = java.nio.file.Files.readAllBytes(this.file.toPath());
  }

  /**
   * @return A stream of the content in memory, or else of the file
   * @throws IOException If the file cannot be opened
   */
  public InputStream streamContent() throws IOException {
    // Reads the volatile field once, so a concurrent setContent cannot make the null check and the
    // stream see different arrays.
    byte[] c = this.content;
    return c != null ? new ByteArrayInputStream(c) : new FileInputStream(this.file);
  }

}
