/*
 * Fetches metadata for a URL given as a parameter, for any authenticated internal caller, without
 * any cache. It checks the HTTP method against a two-entry allow-list, asks the extractor for the
 * metadata with a head-only flag set when the method is HEAD, lets the metadata guess its URL
 * type, and prints it as XML or JSON.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.url.URLMetadata;
import com.obvavik.url.URLMetadataExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches metadata from remote URL.
 *
 * <ul class="column-list">
 *   <li><code class='attribute'>url</code> The URL to fetch</li>
 *   <li><code class='attribute'>method</code> HTTP method to use</li>
 * </ul>
 *
 */
@Requires(database=true, parameters={"url"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class FetchURLMetadata implements Generator, SingleCheck {

  // Only these two upper-case names pass the check in process.
  private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "HEAD");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get target URL
    String url = req.getParameter(StandardParameters.url);
    // Upper-casing makes "head" or "Head" match; an absent parameter defaults to GET.
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    Database db = req.getDatabase();

    // Any other method, such as POST, ends the request with a bad-request error before anything is
    // fetched.
    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }

    // Fetch metadata
    URLMetadata metadata = URLMetadataExtractor.extract(url, db, "HEAD".equals(method));

    // Auto-detect URL type
    metadata.guessUrlType();

    // Generate output
    UniversalPrinter out = res.getUniversalWriter();
    metadata.print(out);
    out.flush();
  }

}
