/*
 * Lists the Schematron schema files that apply to a group, or to a URI within it when one is
 * given, as a collection of schema objects. process asks Validators for the schema directories
 * under the group's owner directory. collect then files the Schematron names of each existing
 * directory under a key built from extension, document type and URL type. The keys are unpacked
 * into the optional fields of each output object, and the kind of key depends on whether the
 * directory's parent is named psml, url or anything else.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.utils.SchematronFileFilter;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns the list of schemas available for a particular URI or group.
 */
@Requires(database = true, group = true)
@Output(types = {
    OutputType.XML,
    OutputType.JSON
})
@PublicAPI
public final class AvailableSchemas implements Generator, SingleCheck {

  // Without a URI only group visibility is checked; with one, the member must be able to view that
  // URI within the group.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    if (uri == null)
      return new ViewGroupCheck(group);
    return new ViewURICheck(group, uri);
  }

  // Output order follows HashMap and HashSet iteration, so schema objects come in no defined
  // order, and a file name appears once per key even when several directories share that key.
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException{
    Group group = req.getGroup();
    URI uri = req.getURI();

    String owner = group.getOwnerDirectory();
    // List of files
    List<File> dirs = Validators.listSchemaDir(uri, owner, true);

    // Collect names
    Map<String, Set<String>> names = new HashMap<>();
    for (File dir : dirs) {
      collect(dir, names);
    }

    // Write the XML
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("available-schemas");
    Set<String> keys = names.keySet();
    for (String key : keys) {
      // Limit -1 keeps trailing empty strings, so "xml||" splits into "xml", "", "" rather than a
      // single token. A directory name containing '|' yields more than three tokens, and that key
      // is skipped.
      String[] tokens = key.split("\\|", -1);
      if (tokens.length != 3) {
        continue;
      }
      String ext = tokens[0];
      String dt = tokens[1];
      String ut = tokens[2];
      Set<String> filenames = names.get(key);
      for (String name : filenames) {
        out.startObject("schema");
        out.field("name", name);
        // Empty components are left out, so the key "psml|article|" produces extension and
        // documenttype but no urltype field.
        if (!ext.isEmpty()) {
          out.field("extension", ext);
        }
        if (!dt.isEmpty()) {
          out.field("documenttype", dt);
        }
        if (!ut.isEmpty()) {
          out.field("urltype", ut);
        }
        out.endObject();
      }
    }
    out.endCollection();
    out.flush();
  }

  /**
   * List files and collect names of Schematron files
   */
  private static void collect(File directory, Map<String, Set<String>> names) {
    // A directory that does not exist contributes nothing to the map.
    if (directory.exists()) {

      // extract file extension
      File parent = directory.getParentFile();
      String ext, type, urltype;
      // Examples: a directory .../psml/article gives key "psml|article|", .../url/external gives
      // "||external", and .../xml gives "xml||".
      if ("psml".equals(parent.getName())) {
        ext = "psml";
        type = directory.getName();
        urltype = "";
      } else if ("url".equals(parent.getName())) {
        ext = "";
        type = "";
        urltype = directory.getName();
      } else {
        ext = directory.getName();
        type = "";
        urltype = "";
      }

      String key = ext + "|" + type + "|" + urltype;
      Set<String> filenames = names.get(key);

      File[] schemaFiles = directory.listFiles(SchematronFileFilter.getInstance());
      // File.listFiles returns null on an I/O error or when the path is not a directory. The set
      // is created lazily inside the loop, so a directory with no matching files adds no key at
      // all.
      if (schemaFiles == null) throw new IllegalArgumentException("Unable to list files for directory");
      for (File f : schemaFiles) {
        if (filenames == null) {
          filenames = new HashSet<>();
          names.put(key, filenames);
        }
        filenames.add(f.getName());
      }
    }
  }

}
