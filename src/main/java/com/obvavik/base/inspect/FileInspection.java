package com.obvavik.base.inspect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the properties of files (title, document ID, description, labels, document type) from
 * their PSML.
 */
public final class FileInspection {

  private FileInspection() {
  }

  /**
   * @param file     A file
   * @param metadata The PSML metadata file of the file, <code>null</code> or missing if none
   * @return The properties from the file if it is a PSML document, otherwise from its metadata file
   *         (see {@link PSMLFileInspector#inspect}); none if it has neither
   * @throws IOException If the PSML cannot be read or parsed
   */
  public static Map<String, String> inspectPSML(File file, File metadata) throws IOException {
    // A file ending in ".psml", in any case, is read itself; any other file is read through its
    // metadata file.
    File psml = file.getName().toLowerCase().endsWith(".psml") ? file : metadata;
    // A missing, absent or empty file gives no properties rather than a parse error.
    if (psml == null || !psml.isFile() || psml.length() == 0) return new HashMap<>();
    return PSMLFileInspector.inspect(new FileInputStream(psml));
  }

}
