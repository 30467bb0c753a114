/*
 * Asks the shared access token manager to purge its tokens and replies with one XML element that
 * carries how many were removed. Access is controlled by the OAuth management check that
 * getPermissionCheck builds from the servlet request.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that purges all access tokens that have expired or been revoked.
 */
public final class PurgeAccessTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The check is built from the HTTP request alone, not from any parameter, so every call to
    // this generator faces the same requirement.
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    AccessTokenManager manager = AccessTokenManager.singleton();
    int purged = manager.purge();
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("access-tokens-purge");
    // The int returned by purge is written as the count attribute, so a purge of three yields
    // count 3, and a purge of none still writes count 0.
    xml.attribute("count", purged);
    xml.closeElement();
  }

}
