/*
 * Lets an editor refresh the extracted metadata of an external URI. The permission check forbids
 * any URI that is not external and otherwise requires the member to pass an edit-all-URLs check.
 * process reads an overwrite flag and a comma-separated property list and passes them, with the
 * URI and member, to a URLResolver. Only when the resolver reports a change does it commit the
 * transaction and broadcast the modified URI. A resolver failure is logged and returned as a
 * server error.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * API endpoint to create metadata in external URIs.
 * @category REST API
 *
 * @api {uri} /uri/process-external-uri-metadata?uri=:id  Extract metadata from an external URI
 * @apiName process-external-uri-metadata
 * @apiGroup URI
 *
 * @apiUse member
 * @apiUse uri
 *
 * @apiDescription
 *  Extracts metadata from the external URL and updates the URI with it.
 *
 * @response
 *  <component>metadata-process</component>
 */
@Requires(database=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ProcessExternalURIMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // Only the exact lowercase string "true" enables overwrite, so "TRUE" or "yes" leave it false.
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));
    String metadataProperties = req.getParameter(StandardParameters.metadata_properties, "");
    List<String> props = new ArrayList<>();
    // Splitting can yield empty pieces, for example from "title,,author" or the empty default.
    // These are dropped, so "title,,author" gives [title, author] and an empty parameter gives an
    // empty list.
    for (String prop : metadataProperties.split(",")) {
      if (!Strings.isEmpty(prop))
        props.add(prop);
    }
    URI uri = req.getURI();
    boolean updated = false;

    URLResolver resolver = new URLResolver(overwrite, true, props);
    try {
      updated = resolver.resolve(uri, req.getMember(), req.getDatabase());
    } catch (FoundationException ex) {
      LoggerFactory.getLogger(ProcessExternalURIMetadata.class).error("Failed to process URL metadata", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to process URL metadata: "+ex.getMessage());
      // Returning here skips both the commit and the response object.
      return;
    }

    // The commit comes before the broadcast. When nothing changed, nothing is committed here and
    // no change is announced.
    if (updated) {
      // apply the changes
      req.getTransaction().commitAndStart();

      // broadcast change
      ChangesManager.getInstance().modifyURI(req.getDatabase(),
          new ChangesBatch("Reprocessing metadata for single URI"), uri, Collections.emptyList());
    }

    // success
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    // This is false only when the resolver made no change, because errors return earlier. The URI
    // is written either way.
    out.field("updated", updated);
    out.writeURI(uri);
    out.endObject();
    out.flush();
  }

}
