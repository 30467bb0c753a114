/*
 * Reports the database schema version, JVM and OS system properties, servlet container info and
 * library file names as JSON or XML, behind an admin system check. getETag gathers an AboutData
 * whose ETag is an MD5 of the server info, the database version and the library list. It stores
 * that object in a thread-local, so process on the same thread writes it without querying again.
 * When nothing is stored, process gathers the data itself. JVM and OS properties are read only
 * while writing, so they never affect the ETag.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>XML / JSON output of internals
 * <ul>
 *  <li>Version of the database schema</li>
 *  <li>JVM, OS and server information</li>
 *  <li>List of libraries</li>
 * </ul>
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
public final class About implements Generator, Cacheable, SingleCheck {

  // Splits a library file name at its last hyphen and last dot. For example,
  // "commons-io-2.11.0.jar" gives name "commons-io", version "2.11.0" and extension "jar", because
  // the greedy first group backtracks only as far as a hyphen that still leaves a dot-extension
  // ending.
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.{0,100})-(.{0,50})\\.(.{0,10})$");;

  /**
   * Cached data
   */
  private AboutData cache = null;

  // Hands the data computed in getETag to process on the same request thread.
  private final ThreadLocal<AboutData> computed = new ThreadLocal<>();

  /**
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  /**
   * Compute the E-Tag from the about data.
   *
   * @param  req The generator request.
   *
   * @return the E-Tag of the about data.
   */
  @Override
  public String getETag(GeneratorRequest req) {
    // Equality of AboutData is by ETag, so the shared cache field is only replaced when the hash
    // differs.
    AboutData data = getAboutData(req);
    this.computed.set(data);
    if (!data.equals(this.cache)) {
      this.cache = data;
    }
    return data._etag;
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(GeneratorRequest, GeneratorResponse)
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Covers calls to process on a thread where getETag did not run first.
    AboutData data = this.computed.get();
    if (data == null) {
      data = getAboutData(req);
    }
    UniversalPrinter out = res.getUniversalWriter();
    data.toOutput(out);
    out.flush();
  }

  /**
   * Return an object containing all the relevant information
   *
   * @param req The current request
   * @return the object containing the data
   */
  private AboutData getAboutData(GeneratorRequest req) {
    String dbVersion = getTableVersion(req.getDatabase());
    String serverVersion = req.getHttpServletRequest().getServletContext().getServerInfo();
    List<String> libraries = listLibraries();
    return new AboutData(dbVersion, libraries, serverVersion);
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * @param db Database object
   * @return The table version
   */
  private static String getTableVersion(Database db) {
    String version;
    try {
      version = DatabaseQuery.getTablesVersion(db);
    } catch (QueryFailedException ex) {
      // A failed schema version query yields this fixed label instead of failing the whole report.
      version = "pre 4.04";
    }
    return version;
  }

  /**
   * @return the names of the library files in WEB-INF/lib
   */
  private static List<String> listLibraries() {
    File lib = new File(Settings.getContextPath(), "WEB-INF" + File.separator+"lib");
    // Only names that match the whole pattern are listed, so a file without a hyphen, such as
    // "foo.jar", is left out.
    String[] libs = lib.list((File dir, String name) -> name.matches(LIBRARY_PATTERN.pattern()));
    // File.list returns null when the path is not a readable directory; an empty list is reported
    // then.
    return libs != null? Arrays.asList(libs) : Collections.emptyList();
  }

  /**
   * Contains the relevant about data
   *
   */
  private static class AboutData {
    private final String _dbVersion;
    private final String _serverVersion;
    private final List<String> _libraries;
    private final String _etag;

    AboutData(String dbVersion, List<String> libraries, String serverVersion) {
      this._dbVersion = dbVersion;
      this._libraries = libraries;
      this._serverVersion = serverVersion;
      // File.list gives no order guarantee, and the list's order is part of the hashed text.
      this._etag = MD5.hash(serverVersion + dbVersion + libraries.toString());
    }

    /**
     * Outputs the data to the universal printer
     *
     * @param out The printer
     */
    void toOutput(UniversalPrinter out) {
      out.startObject("about");
        out.startObject("database");
          out.field("tables-version", this._dbVersion);
        out.endObject();

        Properties system = System.getProperties();
          out.startObject("jvm");
            out.field("name", system.getProperty("java.vm.name", ""));
            out.field("vendor", system.getProperty("java.vm.vendor", ""));
            out.field("info", system.getProperty("java.vm.info", ""));
            out.field("version", system.getProperty("java.vm.version", ""));
          out.endObject();

          out.startObject("os");
            out.field("name", system.getProperty("os.name", ""));
            out.field("version", system.getProperty("os.version", ""));
            out.field("arch", system.getProperty("os.arch", ""));
          out.endObject();

          out.startObject("server");
            out.field("info", this._serverVersion);
          out.endObject();

        out.startCollection("libraries");
          for (String library : this._libraries) {
            Matcher matcher = LIBRARY_PATTERN.matcher(library);
            out.startObject("library");
              // Uses the three captured groups when the pattern matches; otherwise it writes empty
              // version and extension and the whole file name as name.
              boolean found = matcher.find();
              out.field("version", found? matcher.group(2) : "");
              out.field("extension", found? matcher.group(3) : "");
              out.field("name", found? matcher.group(1) : library, OutputPrinter.FieldOption.XML_TEXT);
            out.endObject();
          }
        out.endCollection();

      out.endObject();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
      if (o == null) return false;
      // Compares only the ETag hashes, so two objects with equal server info, database version and
      // library list are equal.
      return o instanceof AboutData && ((AboutData)o)._etag.equals(this._etag);
    }

    /**
     * @return the E-Tag
     */
    public String etag() {
      return this._etag;
    }

  }

}
