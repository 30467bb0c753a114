package com.obvavik.group;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

/**
 * Helpers for the group services.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param req The request
   * @return The group of the request or, if it has none, the group its "group" parameter names
   *         (by name, or ID); <code>null</code> if there is none
   * @throws DatabaseException If the group cannot be loaded
   */
  public static Group getGroup(GeneratorRequest req) throws DatabaseException {
    // A group already set on the request wins, and the parameter is then ignored.
    if (req.getGroup() != null) return req.getGroup();
    String group = req.getParameter(StandardParameters.group);
    if (Strings.isEmpty(group)) return null;
    Group g = DatabaseQuery.getGroupByName(req.getDatabase(), group);
    // The name lookup always comes first. Only an all-digit value of at most 18 characters is also
    // tried as an ID, which keeps Long.valueOf within the range of a long.
    if (g == null && Strings.isDigits(group) && group.length() < 19) g = DatabaseQuery.getGroupById(req.getDatabase(), Long.valueOf(group));
    return g;
  }

}
