/*
 * Looks up one authorization code in the shared CodeManager and writes its details as XML, or a
 * 404 when no code matches. Only callers passing the manage-OAuth check get here.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns information about the specified authorization code
 */
@Requires(parameters = "code")
public final class GetAuthorizationCodeInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String code = req.getParameter(StandardParameters.code);
    CodeManager codes = CodeManager.singleton();
    // The code parameter is the lookup key, and a null result selects the 404 branch below.
    AuthorizationCode authorization = codes.get(code);
    // The writer is fetched before the lookup result is checked, so it is obtained even on the
    // error path. A found code serializes itself through toXML.
    XMLWriter xml = res.getXMLWriter();
    if (authorization != null)
      authorization.toXML(xml);
    else
      res.setError(GeneratorStatus.NOT_FOUND, "No matching authorization code");
  }

}
