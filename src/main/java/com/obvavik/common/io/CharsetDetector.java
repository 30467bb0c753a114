package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes text files whose encoding is not declared.
 */
public final class CharsetDetector {

  private CharsetDetector() {
  }

  /**
   * Decodes a text file: by its byte order mark (UTF-8, UTF-16), else as UTF-8 if it is valid
   * UTF-8, else as windows-1252.
   *
   * @param file The text file
   * @return Its characters (without the byte order mark)
   * @throws IOException If the file cannot be read
   */
  public static CharBuffer decode(File file) throws IOException {
    // The whole file is read into memory.
    byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
    int n = data.length;
    // The UTF-8 byte order mark EF BB BF is skipped. Malformed bytes after it are replaced, not
    // reported.
    if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
      return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data, 3, n - 3));
    // FE FF marks UTF-16 big-endian and FF FE marks little-endian; the two bytes are skipped.
    if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
      return StandardCharsets.UTF_16BE.decode(ByteBuffer.wrap(data, 2, n - 2));
    if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
      return StandardCharsets.UTF_16LE.decode(ByteBuffer.wrap(data, 2, n - 2));
    try {
      // REPORT makes invalid UTF-8 throw instead of becoming U+FFFD, which is what triggers the
      // fallback.
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
    } catch (CharacterCodingException ex) {
      // Charset.decode replaces any unmappable byte rather than throwing, so this always returns.
      return Charset.forName("windows-1252").decode(ByteBuffer.wrap(data));
    }
  }

}
