/*
 * Writes a JSON or XML listing of the authorization codes held by the shared code manager, behind
 * an OAuth-management permission check. The process method opens a top-level object, writes the
 * manual-token-creation setting and the optional last-purge time, then nests a collection in which
 * each code prints itself, and closes both in reverse order before flushing.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

/**
 * Service listing authorisation code currently registered with the server memory.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListAuthorizationCodes implements Generator, SingleCheck {

  // The bracketed offset part is optional when parsing; an OffsetDateTime always has an offset, so
  // formatting appends it, as in +02:00.
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    CodeManager manager = CodeManager.singleton();
    
    Collection<AuthorizationCode> codes = manager.getCodes();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authorization-codes");
    // Reads false when the setting is absent.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));

    OffsetDateTime lastPurged = manager.getLastPurged();
    // The field is omitted rather than written empty when no purge time is recorded.
    if (lastPurged != null) {
      out.field("last-purged", lastPurged.format(ISO8601_DATETIME));
    }
    out.startCollection("authorization-codes", OutputPrinter.CollectionOption.JSON_ONLY);

    // Output the codes
    for (AuthorizationCode code : codes) {
      code.print(out);
    }
    // End calls must mirror the start calls in reverse order, closing the collection before the
    // object.
    out.endCollection();

    out.endObject();
    out.flush();
  }
}
