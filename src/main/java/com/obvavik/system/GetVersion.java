/*
 * Reports the configured version string together with major and build numbers parsed from it, as
 * JSON or XML, with no permission check. The ETag is the version string itself, so a cached
 * response stays valid until the version changes. When no version is set, both numbers are -1 and
 * the string is "unknown".
 */
package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;

import java.io.IOException;

/**
 * Returns the ObvaVik version number.
 *
 */
@Output(types = {OutputType.JSON,OutputType.XML})
public final class GetVersion implements Generator, Cacheable  {

  /**
   * Creates a new Generator
   */
  public GetVersion() {
  }

  /**
   * @see com.obvavik.base.generator.Cacheable#getETag(GeneratorRequest)
   */
  @Override
  public String getETag(GeneratorRequest req) {
    return Settings.getObvaVikVersion();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String version = Settings.getObvaVikVersion();
      /*
       * <version major="..." build="..." string="..." />
       */
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version");
    // Parse failures in either number give -1 while the raw string is still written.
    if (version != null) {
      // attempt to extract major...
      int major = getMajor(version);
      int build = getBuild(version);
      out.field("major", major);
      out.field("build", build);
      out.field("string", version);
    } else {
      out.field("major", -1L);
      out.field("build", -1L);
      out.field("string", "unknown");
    }
    out.endObject();
    out.flush();
  }

  private static int getMajor(String version) {
    int dot = version.indexOf('.');
    try {
      // A dot at index 0 makes the whole string the major, so ".5" fails to parse and gives -1,
      // while "5.9" gives 5.
      String major = dot > 0? version.substring(0, dot) : version;
      return Integer.parseInt(major);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  // Takes the text after the first dot up to its first dash, so "5.9801-rc1" gives 9801. "5.9.1"
  // leaves "9.1", which fails to parse and gives -1, and a string without a dot such as "5" gives
  // 5.
  private static int getBuild(String version) {
    int sep = version.indexOf('.');
    try {
      String build;
      // the part after the first dot, up to the first dash
      build = sep > 0? version.substring(sep + 1) : version;
      sep = build.indexOf('-');
      build = sep > 0? build.substring(0, sep) : build;
      return Integer.parseInt(build);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

}
