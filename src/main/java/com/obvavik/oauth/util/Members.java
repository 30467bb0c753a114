package com.obvavik.oauth.util;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Member related functions.
 *
 */
public final class Members {

  private Members() {
  }

  /**
   * @param req The request
   *
   * @return The member specified by the member parameter, or the member of the request if none was specified.
   */
  public static @Nullable Member getMember(GeneratorRequest req) throws QueryFailedException {
    // Member filter
    String member = req.getParameter(StandardParameters.member);
    // A null or empty member parameter falls back to the request's own member. Either path may
    // give null, so callers must handle it.
    if (!Strings.isEmpty(member)) {
      return MemberRule.getMember(req.getDatabase(), member);
    }
    return req.getMember();
  }

}
