package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;

/**
 * File utilities, mostly to keep paths inside the folder they are meant for.
 */
public final class Files {

  private Files() {
  }

  /**
   * Resolves a path within a folder.
   *
   * @param base The folder
   * @param path The path relative to the folder ('/' or the platform separator; a leading '/' is
   *             relative to the folder too)
   * @return The file, the folder itself for an empty path
   *
   * @throws IOException If the path leads outside the folder (through "..", or links)
   */
  public static File descendantFile(File base, String path) throws IOException {
    // Normalizing removes "." and ".." by text before the canonical check.
    File file = new File(base, path).toPath().normalize().toFile();
    // Canonical paths resolve links, so a link leading out of the folder is caught.
    String b = base.getCanonicalPath();
    String f = file.getCanonicalPath();
    // The separator stops a sibling prefix from passing: with base "/data/a", "/data/ab/x" fails.
    // A root base already ends with a separator.
    if (!f.equals(b) && !f.startsWith(b.endsWith(File.separator) ? b : b + File.separator))
      throw new IOException("Path leads outside its folder: "+path);
    // The normalized file is returned, not the canonical one, so links stay in its path.
    return file;
  }

  /**
   * @param ancestor The folder
   * @param file     The file
   * @return <code>true</code> if the file is inside the folder (at any depth, but not the folder
   *         itself), links resolved
   *
   * @throws IOException If the canonical paths cannot be computed
   */
  public static boolean isDescendantOf(File ancestor, File file) throws IOException {
    String a = ancestor.getCanonicalPath();
    String f = file.getCanonicalPath();
    // The length test only matters for a root ancestor such as "/", whose path already ends with
    // the separator.
    return f.startsWith(a.endsWith(File.separator) ? a : a + File.separator) && f.length() > a.length();
  }

  /**
   * @param base The folder
   * @param file A file, normally inside the folder
   * @return The path of the file relative to the folder with '/' separators, without a leading '/'
   *         (with "../" for a file outside the folder)
   *
   * @throws IOException If the path cannot be computed
   */
  public static String path(File base, File file) throws IOException {
    // Both paths are made absolute because relativize needs both sides alike. Unlike the methods
    // above, links are not resolved here.
    Path b = base.toPath().toAbsolutePath().normalize();
    Path f = file.toPath().toAbsolutePath().normalize();
    try {
      // With base /a/b, the file /a/c/d.txt gives "../c/d.txt". Windows separators become '/'.
      return b.relativize(f).toString().replace(File.separatorChar, '/');
    } catch (IllegalArgumentException ex) {
      throw new IOException("No relative path from "+base+" to "+file, ex);
    }
  }

  /**
   * Copies the content of a file to a stream (left open).
   *
   * @param file The file
   * @param out  The stream
   * @throws IOException If the file cannot be read or the stream written
   */
  public static void copy(File file, OutputStream out) throws IOException {
    // The stream is left open for the caller.
    java.nio.file.Files.copy(file.toPath(), out);
  }

  /**
   * Copies a file.
   *
   * @param from    The file to copy
   * @param to      The copy
   * @param options How to copy, as for {@link java.nio.file.Files#copy(Path, Path, CopyOption...)}
   * @throws IOException If the copy fails (by default if the target exists)
   */
  public static void copy(File from, File to, CopyOption... options) throws IOException {
    java.nio.file.Files.copy(from.toPath(), to.toPath(), options);
  }

}
