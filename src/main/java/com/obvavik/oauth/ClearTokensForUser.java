/*
 * Revokes the access tokens of the member found by the given email, through the shared
 * AccessTokenManager, and reports how many were revoked on a clear-user-tokens XML element. Access
 * is limited by the manage-OAuth permission check.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(parameters = "email")
public final class ClearTokensForUser implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    String email = req.getParameter(StandardParameters.email);
    Member mem = DatabaseQuery.getMemberByEmail(req.getDatabase(), email);
    // An email that matches no member is not an error: the revoke call is skipped and a count of 0
    // is reported. The member ID is unboxed to a long for the manager.
    int count = mem == null ? 0 : AccessTokenManager.singleton().revokeForMember(mem.getId().longValue());
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("clear-user-tokens");
    // The for attribute echoes the email only when the parameter was present.
    if (email != null)
      xml.attribute("for", email);
    xml.attribute("count", count);
    xml.closeElement();
  }
}
