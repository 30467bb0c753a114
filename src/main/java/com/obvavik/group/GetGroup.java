/*
 * Returns the details of one group, chosen by the "group" parameter as a name or ID or else the
 * group the request is bound to. The permission check resolves the group the same way, so access
 * is judged on the same group that is printed. A failed lookup is treated like a missing group and
 * answered with 404.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * @statuscode   404   Invalid group parameter
 */
@Requires(database=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetGroup implements Generator, SingleCheck {

  /** {@inheritDoc} */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The parameter, when present, takes precedence over the group the request is bound to.
    String nameOrId = req.getParameter(StandardParameters.group);
    Group group = req.getGroup();

    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        // A query failure is not thrown from the check; the group is passed on as null.
        group = null;
      }
    }

    return new ViewOrEditGroupCheck(group);
  }

  /** {@inheritDoc} */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get the group name or ID
    String nameOrId = req.getParameter(StandardParameters.group);

    Group group = req.getGroup();
    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        group = null;
      }
    }

    // When no group parameter was sent and the request has no group, the message shows "null" as
    // the ID.
    if (group == null){
      res.setError(GeneratorStatus.NOT_FOUND, GroupErrorID.INVALID_GROUP_PARAMETER, "Failed to load group with ID "+nameOrId);
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();

    //output group details
    out.writeGroup(group, true, true, false, req.getDatabase());

    //flush the outputstream
    out.flush();
  }
}
