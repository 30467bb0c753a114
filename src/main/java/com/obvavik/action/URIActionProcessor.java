/*
 * Turns a URI batch-action name into its Action implementation and loads each target URI by
 * database ID for ActionProcessor.execute. A database query failure becomes a server-side
 * ActionException naming the ID.
 */
package com.obvavik.action;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Map;

public final class URIActionProcessor extends ActionProcessor<URI> {

  /**
   * Constant names must match the request's action parameter exactly, since valueOf is
   * case-sensitive and throws IllegalArgumentException for any other name; ActionUtils catches
   * that as a bad request.
   */
  private static enum URIActionName {
    addlabel,
    removelabel,
    addversion,
    addworkflow,
    move,
    archive,
    archiveurl,
    usageschema,
    usagereport,
    validate,
    publish;
  }

  public URIActionProcessor(String name, Map<String,String> params, Member member, String gname, UserDetails details, String token, Database db, Transaction tr) {
    super(name, params, member, gname, details, token, db, tr);
  }

  @Override
  public Action<URI> createAction(String name) {
    // Every constant has a case here, so the default branch only runs if a constant is added
    // without one.
    switch (URIActionName.valueOf(name)) {
      case addlabel:
        // Adding and removing labels share one class, chosen by the boolean.
        return new URIUpdateLabels(true);
      case removelabel:
        return new URIUpdateLabels(false);
      case addversion:
        return new URIAddVersion();
      case addworkflow:
        return new URIAddWorkflow();
      case move:
        return new URIMove();
      case archive:
        return new URIArchive();
      case archiveurl:
        return new URIArchiveURL();
      case usageschema:
        return new URIUsageSchema();
      case usagereport:
        return new URIUsageReport();
      case validate:
        return new URIValidate();
      case publish:
        return new URIPublish();
      default:
        throw new IllegalArgumentException("'"+name+" is not a valid batch action for a URI.");
    }
  }

  @Override
  public URI loadObject(Database db, Long id) throws ActionException {
    try {
      return DatabaseQuery.getURIById(db, id);
    } catch (QueryFailedException e) {
      // Built without the client-error flag, so a failed load is reported as a server error.
      throw new ActionException("Failed to load URI with ID "+id, e);
    }
  }
}
