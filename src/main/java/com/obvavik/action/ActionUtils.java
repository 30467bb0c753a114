/*
 * Builds the ActionProcessor for a generator request from its "object" and "action" parameters. It
 * passes on only the request parameters prefixed "action.", with the prefix removed, plus the HTTP
 * session ID. When it can't build a processor, it writes a BAD_REQUEST error to the response and
 * returns null, so callers must stop on null.
 */
package com.obvavik.action;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;

import java.util.HashMap;
import java.util.Map;

public final class ActionUtils {

  private ActionUtils() {}

  public static ActionProcessor<? extends DBObject> createProcessor(GeneratorRequest req, GeneratorResponse res) {
    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);

    Long memid = req.getMember().getId();
    String groupname = req.getGroup().getName();
    UserDetails userdetails = new UserDetailsManager().get(req.getDatabase(), memid);
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();

    Map<String,String> params = new HashMap<>();
    for (Map.Entry<String, String> param : req.getParameters().entrySet()) {
      if (param.getKey().startsWith("action.")) {
        // Seven is the length of "action.", so "action.title" is stored as "title".
        params.put(param.getKey().substring(7), param.getValue());
      }
    }
    // This is put in after the loop, so it replaces any "action.sessionid" the client sent.
    params.put("sessionid", req.getHttpServletRequest().getSession().getId());

    try {
      if ("uri".equals(object)) {
        return new URIActionProcessor(action, params, req.getMember(), groupname, userdetails, SecurityUtils.getUserToken(req.getHttpServletRequest()), db, tr);
      } else if ("xlink".equals(object)) {
        return new XLinkActionProcessor(action, params, req.getMember(), groupname, userdetails, SecurityUtils.getUserToken(req.getHttpServletRequest()), db, tr);
      }
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action parameter '"+action+"' for object "+object);
      return null;
    }

    // Reached for any object other than "uri" or "xlink", including a missing one.
    res.setError(GeneratorStatus.BAD_REQUEST, "Invalid object parameter '"+object+"', currently, only 'uri' and 'xlink' are supported.");

    return null;
  }


}
