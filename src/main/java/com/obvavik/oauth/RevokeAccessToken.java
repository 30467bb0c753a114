/*
 * Revokes the access token named by the required token parameter through the shared access token
 * manager. A match is echoed back inside a token-revocation element. With no match the response
 * gets a NOT_FOUND error instead. Only callers who pass the OAuth management check reach this
 * code.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that revokes the access token given by the token parameter.
 *
 */
@Requires(parameters = { "token" })
public final class RevokeAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The token value is used exactly as sent and passed directly to the manager for lookup.
    String token = req.getParameter(StandardParameters.token);
    AccessTokenManager manager = AccessTokenManager.singleton();
    // revoke hands back the revoked token, or null when nothing matched, and that null is the only
    // signal that picks the NOT_FOUND branch.
    AccessToken t = manager.revoke(token);
    if (t != null) {
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("token-revocation");
      // The token writes its own fields inside the wrapper, so the shape of the response body is
      // set by AccessToken.toXML.
      t.toXML(xml);
      xml.closeElement();
    } else
      res.setError(GeneratorStatus.NOT_FOUND, "No matching access token");
  }

}
