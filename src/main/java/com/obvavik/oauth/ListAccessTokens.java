/*
 * Lists, one page at a time, the access tokens held in memory by the shared AccessTokenManager,
 * for callers that pass the OAuth-management check. The output is an access-tokens object that
 * carries the manualTokenCreation setting as a flag, plus a collection in which each token prints
 * itself.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.Collection;

/**
 * Service listing access tokens currently registered with the server memory.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListAccessTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    int page     = (int)req.getParameter(StandardParameters.page, 1L);
    int pageSize = (int)req.getParameter(StandardParameters.pagesize, 1000L);
    // Page and size become an index range from (page-1)*size to page*size. For example, page 1
    // with the default size of 1000 gives 0 to 1000, and page 3 with size 20 gives 40 to 60.
    int from     = (page-1)*pageSize;
    int to       = (page)*pageSize;

    AccessTokenManager manager = AccessTokenManager.singleton();
    Collection<AccessToken> tokens = manager.listTokens(from, to);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("access-tokens");
    // This reports the same setting that gates the issuing generators, and it reads false when
    // unset.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));

    // The collection is opened with the JSON_ONLY option, as in the other listing generators here.
    out.startCollection("access-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    // Output the tokens
    for (AccessToken token : tokens) {
      // Each token writes its own fields into the shared printer, between the collection's start
      // and end.
      token.print(out);
    }
    out.endCollection();

    out.endObject();
    out.flush();
  }
}
