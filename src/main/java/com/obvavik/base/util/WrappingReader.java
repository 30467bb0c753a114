package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text between a prefix and a suffix: for instance, a file of XML elements inside a root
 * element so that it parses as one document.
 */
public final class WrappingReader extends Reader {

  /** The text read. */
  private final Reader reader;

  /** The text before, then after, the text read. */
  private final String prefix, suffix;

  /** 0 in the prefix, 1 in the text, 2 in the suffix. */
  private int part = 0;

  /** The position in the prefix or suffix. */
  private int position = 0;

  /**
   * @param reader The text
   * @param prefix The text before it
   * @param suffix The text after it
   */
  public WrappingReader(Reader reader, String prefix, String suffix) {
    this.reader = reader;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  @Override
  public int read(char[] buffer, int offset, int length) throws IOException {
    // By the Reader contract, a request for no characters returns 0, not -1.
    if (length == 0) return 0;
    // The parts go prefix, text, suffix. The loop moves past an exhausted or empty part until it
    // has characters or reaches the end.
    while (true) {
      if (this.part == 1) {
        int n = this.reader.read(buffer, offset, length);
        if (n != -1) return n;
        this.part = 2;
        this.position = 0;
      } else {
        String text = this.part == 0 ? this.prefix : this.suffix;
        if (this.position < text.length()) {
          int n = Math.min(length, text.length() - this.position);
          text.getChars(this.position, this.position + n, buffer, offset);
          this.position += n;
          return n;
        }
        // Once the suffix is read, every later call returns -1.
        if (this.part == 2) return -1;
        this.part = 1;
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Closing closes the wrapped reader. The prefix and suffix hold nothing to close.
    this.reader.close();
  }

}
