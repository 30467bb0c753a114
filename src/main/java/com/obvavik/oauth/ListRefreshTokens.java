/*
 * Lists refresh tokens from the database one page at a time, for callers that pass the
 * OAuth-management check. Unlike the access-token listing, paging is handed to
 * OAuthQuery.listRefreshTokens as a page number and a size rather than as an index range. The
 * response wraps the tokens in a refresh-tokens object that also reports the manualTokenCreation
 * setting.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.Collection;

/**
 * Generator listing refresh tokens.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListRefreshTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The defaults are page 1 with 1000 tokens per page, the same as for the access-token listing.
    int page     = (int)req.getParameter(StandardParameters.page, 1L);
    int pageSize = (int)req.getParameter(StandardParameters.pagesize, 1000L);

    // Retrieve the refresh tokens for the requested page
    Database db = req.getDatabase();
    // The page number is passed as given, so any conversion to an offset happens inside
    // listRefreshTokens.
    Collection<PersistentToken> tokens = OAuthQuery.listRefreshTokens(db, page, pageSize);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("refresh-tokens");
    // This reports the same setting that gates the token-issuing generators' permission checks,
    // and it reads false when unset.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));

    out.startCollection("refresh-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    // Output the tokens
    for (PersistentToken token : tokens) {
      // This uses the writer overload without the admin flag, unlike the per-member token listing.
      out.writePersistenToken(token);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
