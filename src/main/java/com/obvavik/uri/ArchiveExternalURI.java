/*
 * Archives an external URI for a member who may edit all URLs, then updates its cross-reference
 * links and records the change. process stamps the URI's archived flag and dates through
 * archiveURI, adds a history XLink and refreshes XRef modification dates. It then commits the
 * transaction, logs the archive with the ChangesManager, reindexes linked source and target URIs
 * in PSML, and writes the URI inside a uri-archive object.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ArchiveExternalURI implements Generator, SingleCheck {

  /**
   * Logger needed for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveExternalURI.class);

  // A URI that is not external gets a ForbiddenCheck. An external one requires the request's
  // member to pass EditAllURLsCheck, wrapped in a ViewMemberCheck.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    req.getTransaction();

    URI uri = req.getURI();
    Member member = req.getMember();

    // Write XML response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-archive");

    // Archive URI
    archiveURI(uri);

    // Create XLinks
    URIRule.addURIHistoryXLink(uri, member, db);
    // A fresh Date is created here, so XRef timestamps can differ slightly from the archive date
    // set in archiveURI.
    URIRule.updateLastModifedForXRefs(uri, new Date(), db);

    // Commit changes before recording the change
    req.getTransaction().commitAndStart();

    // The change is recorded only after the commit above, so the entry follows persisted state; an
    // empty list is passed as the last argument.
    ChangesManager.getInstance().archiveURI(db, uri, Collections.emptyList());

    // Index XRefs of source/target URI
    PSML.indexXRefSourceTargetURIs(db, uri, "External URI archived");

    // Show success
    out.writeExternalURI(uri);

    // Complete output
    out.endObject();
    out.flush();
  }

  // Only mutates the given URI; process commits the transaction afterwards. A single Date is
  // shared so dateArchived and lastModified hold exactly the same instant.
  private void archiveURI(URI uri) {
    LOGGER.debug("Archiving URL {}", uri.getId());
    uri.setArchived(Boolean.TRUE);
    Date date = new Date();
    uri.setDateArchived(date);
    uri.setLastModified(date);
  }
}
