/*
 * Returns a freshly generated random secret, 16 bytes in URL-safe base 64, as the value attribute
 * of a generated-secret XML element, behind the manage-OAuth permission check. Nothing is stored,
 * so each request yields a new value.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

public class GenerateSecret implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("generated-secret");
    // Same format as the default client secret in CreateClient.
    xml.attribute("value", Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
    xml.closeElement();
  }

}
