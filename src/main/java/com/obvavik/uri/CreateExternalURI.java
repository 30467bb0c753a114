/*
 * Creates, or reuses, an external URL record from request parameters for a member allowed to add
 * URLs, and reports it in a uri-creation object. process validates labels, size and type, then
 * lets URLCreator build the URI, passing the member's EditAllURLsCheck result as its ownership
 * flag. It then commits the transaction, records the creation with the ChangesManager and writes
 * the URI with flags for reused or unarchived records. A validation or creation failure sets an
 * error on the response and returns without reaching the commit.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddURLsCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLCreator;
import com.obvavik.url.URLException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database=true, member=true, parameters={"url"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateExternalURI implements Generator, SingleCheck {

  /**
   * Logger needed for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateExternalURI.class);

  // A URL that normalises to a non-external address is forbidden. Any other URL, including one
  // that fails to parse, needs AddURLsCheck for the request's member.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String url = req.getParameter(StandardParameters.url);
    try {
      // if not an external URI, fail
      if (!URIRule.isExternal(RuleUtils.urlEncodeNormalize(url), req.getDatabase()))
        return new ForbiddenCheck();
    } catch (MalformedURLException ex) {
      // the URL is rejected when processed, but only for members allowed to add URLs
      return new ViewMemberCheck(req.getMember(), new AddURLsCheck());
    }
    return new ViewMemberCheck(req.getMember(), new AddURLsCheck());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // let's check the parameters
    String urlString  = req.getParameter(StandardParameters.url, null);
    String title      = req.getParameter(StandardParameters.title, null);
    String type       = req.getParameter(StandardParameters.type, null);
    String description= req.getParameter(StandardParameters.description, null);
    String sizeString = req.getParameter(StandardParameters.size, null);
    String mediatype  = req.getParameter(StandardParameters.mediatype, null);
    String labels     = req.getParameter(StandardParameters.labels, null);

    // check labels
    if (!URIUtils.checkLabels(res, labels))
      return;

    // check size parameter
    long size = -1;
    // An absent size stays -1. A present value must parse as a non-negative long, and a parse
    // failure is also set to -1 so that "abc" and "-5" both reach the same INVALID_SIZE error.
    if (sizeString != null) {
      try {
        size = Long.parseLong(sizeString);
      } catch (NumberFormatException ex){
        size = -1;
      }
      if (size < 0) {
        LOGGER.error("Invalid size for URL: {}", sizeString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
        return;
      }
    }

    // check type parameter
    if (type != null) {
      // The type is validated only when one is supplied; a null type goes to URLCreator unchecked.
      if (!URIRule.isValidDocumentType(type)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The URL type is not valid");
        return;
      }
    }

    // do the creation
    URI uri;
    Database db = req.getDatabase();
    Member author = req.getMember();
    Permissions perm = new Permissions();
    UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    // True when the author passes EditAllURLsCheck with freshly loaded user details; URLCreator
    // receives it as its second constructor argument.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new EditAllURLsCheck());
    URLCreator creator = new URLCreator(author, uriOwner);
    // Labels are split on commas, and String.split drops trailing empty strings, so "a,b," becomes
    // ["a","b"]. A null labels parameter stays null.
    creator.setDetails(title, description, type, mediatype, size, labels == null ? null : labels.split(","));

    try {
      uri = creator.create(urlString, db, false);
    } catch (URLException ex) {
      // A URLException without an error ID is treated as a server error. One with an ID becomes a
      // bad request that carries both the ID and the message.
      if (ex.getError() == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, ex.getError(), ex.getMessage());
      }
      return;
    }

    // commit changes before recording the change
    req.getTransaction().commitAndStart();

    // The creation is recorded only after the commit above, so the change entry refers to stored
    // data.
    ChangesManager.getInstance().createURI(db, uri, Collections.emptyList());

    // return the state of the URI
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-creation");

    // output additional metadata
    if (creator.wasExistingURI()) {
      // The status is CREATED even when the URL matched an existing record. These two fields tell
      // the client whether a record was reused or brought back from the archive.
      out.field("existing", true);
    }
    if (creator.wasUnarchived()) {
      out.field("unarchived", true);
    }

    out.writeExternalURI(uri);

    out.endObject();
    out.flush();
  }


}
