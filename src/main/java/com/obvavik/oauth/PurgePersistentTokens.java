/*
 * Runs a refresh token purge query against the request's database and reports the number of rows
 * it returns as a count attribute. Access is limited by the OAuth management check built from the
 * servlet request.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that purges all persistent tokens that have expired or been used already.
 *
 */
public final class PurgePersistentTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // The query runs before the XML writer is touched, so a DatabaseException thrown here leaves
    // no partial purge element in the response.
    int purged = OAuthQuery.purgeRefreshTokens(db);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("persistent-tokens-purge");
    // The value comes straight from the query's returned int, so zero is still written when
    // nothing matched.
    xml.attribute("count", purged);
    xml.closeElement();
  }

}
