/*
 * Runs batch label actions on XLinks. It maps an action name to an XLinkUpdateLabel that adds or
 * removes labels, and loads each target XLink by ID. XLinks whose content role is not in the
 * allowed set are skipped with a warning, by returning null.
 */
package com.obvavik.action;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the different actions that can be performed on XLinks.
 *
 */
public final class XLinkActionProcessor extends ActionProcessor<XLink> {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkActionProcessor.class);

  private enum XLinkActionName {
    addlabel, removelabel;
  }

  /**
   * Only XLinks with one of these content roles can be processed in a batch; the check is
   * case-sensitive.
   */
  private static final Collection<String> ALLOWED_CONTENT_ROLES = Arrays.asList(
      "Comment", "File Attachment", "Workflow");

  public XLinkActionProcessor(String name, Map<String, String> params, Member member, String gname, UserDetails details, String token, Database db, Transaction tr) {
    super(name, params, member, gname, details, token, db, tr);
  }

  @Override
  public Action<XLink> createAction(String name) {
    // The name must match a constant exactly, for example "addlabel"; Enum.valueOf throws
    // IllegalArgumentException for other names before the default branch is reached.
    switch (XLinkActionName.valueOf(name)) {
      case addlabel :
        return new XLinkUpdateLabel(true);
      case removelabel :
        return new XLinkUpdateLabel(false);

      default:
        throw new IllegalArgumentException("'" + name + "' is not a valid batch action for a URI.");
    }
  }

  @Override
  public XLink loadObject(Database database, Long id) throws ActionException {
    try {
      XLink xl = DatabaseQuery.getXLinkById(database, id);
      // A missing XLink (null) is returned unchanged, as is one with an allowed role. Any other
      // XLink is logged and replaced by null.
      if (xl == null || ALLOWED_CONTENT_ROLES.contains(xl.getContentRole()))
        return xl;
      LOGGER.warn("Batch action ignoring invalid XLink {} with  content role {}", xl.getId(), xl.getContentRole());
      return null;
    } catch (QueryFailedException ex) {
      // Query failures are wrapped with the requested ID, keeping the original exception as the
      // cause.
      throw new ActionException("Failed to load XLink with ID "+id, ex);
    }
  }
}
