/*
 * Parses an HTTP Range header into Range objects and streams the chosen byte ranges of a file.
 * getRanges checks the header syntax, applies the If-Range condition and skips parts that do not
 * parse. writeRanges sends one range as raw bytes, and any other count as multipart parts
 * separated by MULTIPART_BOUNDARY. The write helpers copy with NIO channels (writeBytes) or a
 * RandomAccessFile (writeBytesRA); those taking a start and size copy the whole file instead when
 * the range starts at 0 and covers it.
 */
package com.obvavik.utils;

import com.obvavik.common.http.HttpAutoGzipOutputStream;
import com.obvavik.common.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

public class RangeRequests {
  
  // a little trickier regex. It checks that range format is correct, but doesn't check overlapping
  private static final java.util.regex.Pattern RANGE_HEADER = Pattern.compile("^bytes=[0-9]*-[0-9]*(,[0-9]*-[0-9]*)*$");
  
  private static final int BUFFER_SIZE = 8192;
  
  /**
   * The suffix is the time the class was loaded, so the boundary stays the same for every response
   * in one JVM run.
   */
  public static final String MULTIPART_BOUNDARY = "OBVAVIK_BOUNDARY" + System.currentTimeMillis();

  /**
   * Returns null when the header is malformed, and an empty list when there is no header or the
   * If-Range check fails; otherwise it returns the parts that parsed, with ends clamped to size -
   * 1 by Range.fromString.
   */
  public static @Nullable List<Range> getRanges(@Nullable String range, @Nullable String if_range,
      long if_range_date, long last_modified, long size) {
    List<Range> ranges = new ArrayList<Range>();

    if (range == null) {
      return ranges;
    }

    // check format of request and abort on failure
    if (!RANGE_HEADER.matcher(range).matches()) {
      return null;
    }

    String cur_etag = MD5.hash(Long.toString(last_modified));
    // Ranges are kept if If-Range equals the MD5 of the modification time, or if both dates are
    // known and the If-Range date plus one second is later; for example a date of 5000 against
    // last_modified 5500 gives 6000, which is greater, so the ranges are kept.
    if (if_range != null && !if_range.equals(cur_etag) &&
        (last_modified == -1 || if_range_date == -1 || if_range_date + 1000 <= last_modified))
      return ranges;

    // substring(6) strips "bytes=". A part such as "500-100" makes the Range constructor throw and
    // is simply skipped.
    for (String range_part : range.substring(6).split(",")) {
      try {
        Range r = Range.fromString(range_part, size);
        // TODO: maybe we might check that current ranges do not overlap
        ranges.add(r);
      } catch (IllegalArgumentException ex) {
        // ignore this specific range
      }
    }
    return ranges;
  }

  public static void writeRanges(File src, List<Range> ranges, String content_type,
      HttpAutoGzipOutputStream out) throws IOException {
    // Any count other than one, including an empty list, takes the multipart path; an empty list
    // writes only the closing boundary.
    if (ranges.size() != 1) {
      for (Range range : ranges) {
        out.println();
        out.println("--" + MULTIPART_BOUNDARY);
        out.println("Content-Type: " + content_type);
        out.println("Content-Range: bytes " + range.start() + "-" + range.end() + "/" + src.length());
        writeBytes(src, range.start(), range.length(), out);
      }
      out.println();
      out.println("--" + MULTIPART_BOUNDARY + "--");
    }
    else {
      Range range = ranges.get(0);
      writeBytes(src, range.start(), range.length(), out);
    }
  }
  
  public static void writeBytes(File src, long start, long size, OutputStream out) throws IOException {
    writeBytes(src, start, size, out, BUFFER_SIZE);
  }
  
  public static void writeBytes(File src, OutputStream out) throws IOException {
    writeBytes(src, out, BUFFER_SIZE);
  }
  
  /**
   * Seeks to start and stops after size bytes by cutting the last chunk to what is left; it also
   * stops early at the end of the file.
   */
  public static void writeBytesRA(File src, long start, long size, OutputStream out, int buff_size) throws IOException {
    if (size >= src.length() && start == 0) {
      writeBytes(src, out);
      return;
    }

    try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
      byte[] buff = new byte[buff_size];
      int current;
      long left = size;
      
      in.seek(start);
      while ((current = in.read(buff)) > 0) {
        if (left <= current) {
          out.write(buff, 0, (int) left);
          break;
        } else {
          out.write(buff, 0, current);
          left -= current;
        }
      }
    }
  }
  
  public static void writeBytesRA(File src, OutputStream out, int buff_size) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
      byte[] buff = new byte[buff_size];
      int current;
      while ((current = in.read(buff)) > 0) {
          out.write(buff, 0, current);
      }
    }
  }
  
  /**
   * Reads are positioned at start + pos and leave the channel position alone, and pos counts only
   * the bytes actually written. Bytes that a partial write leaves behind are cleared and then read
   * again from the right offset on the next pass.
   */
  public static void writeBytes(File src, long start, long size, OutputStream out, int buff_size) throws IOException {
    if (size >= src.length() && start == 0) {
      writeBytes(src, out);
      return;
    }

    WritableByteChannel outChannel = Channels.newChannel(out);
    try (FileChannel fileChannel = (FileChannel) Files.newByteChannel(src.toPath(), StandardOpenOption.READ)) {
      long pos = 0;
      ByteBuffer buff = ByteBuffer.allocateDirect(buff_size);
      while (fileChannel.read(buff, start+pos) != -1) {
        // flip switches the buffer from filling to draining, so that the write sends exactly the
        // bytes just read.
        coerce(buff).flip();
        
        // If we get too many bytes trim it
        if (pos + buff.limit() > size)
          buff.limit((int) (size-pos));
        
        pos += outChannel.write(buff);
        if (pos >= size) {
          break;
        }

        coerce(buff).clear();
      }
    }
  }

  public static void writeBytes(File src, OutputStream out, int buff_size) throws IOException {
    WritableByteChannel outChannel = Channels.newChannel(out);
    try (ReadableByteChannel inChannel = Channels.newChannel(new FileInputStream(src))) {
      ByteBuffer buff = ByteBuffer.allocateDirect(BUFFER_SIZE);
      while (inChannel.read(buff) != -1) {
        coerce(buff).flip();
        outChannel.write(buff);
        coerce(buff).clear();
      }
    }
  }

  // Returns the buffer as a Buffer so that flip and clear bind to the Buffer methods
  private static Buffer coerce(ByteBuffer buffer) {
    return buffer;
  }
  
}
