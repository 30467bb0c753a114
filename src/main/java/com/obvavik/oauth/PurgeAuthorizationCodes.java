/*
 * Asks the shared authorization code manager to purge its codes and answers with an XML element
 * that holds the number removed. It is gated by the same OAuth management check as the other purge
 * generators.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that purges all authorization codes that have expired or been used already.
 */
public final class PurgeAuthorizationCodes implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the underlying servlet request feeds the check, so no parameter can loosen or tighten
    // it.
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    CodeManager manager = CodeManager.singleton();
    int purged = manager.purge();
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("authorization-codes-purge");
    // Whatever purge reports becomes the count attribute, including zero when nothing was removed.
    xml.attribute("count", purged);
    xml.closeElement();
  }

}
