/*
 * Calls clear() on the shared CodeManager to drop the held authorization codes, and reports the
 * number it returns as a count attribute on an authorization-codes-clear XML element. Callers must
 * first pass the manage-OAuth permission check.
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

public final class ClearAuthorizationCodes implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    CodeManager manager = CodeManager.singleton();
    // The count written to the response comes straight from clear(), with no separate lookup
    // before or after.
    int cleared = manager.clear();
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("authorization-codes-clear");
    xml.attribute("count", cleared);
    xml.closeElement();
  }

}
