/*
 * Serves, as XML or JSON, the workflow steps of the requested URI within the requested group,
 * after a view-permission check on that URI in that group. The steps from
 * URIRule.getWorkflowsForURI are ordered by id, and the status of the last one becomes the status
 * of the workflow.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * Returns the workflow of a URI in the group: its workflow steps not archived, oldest first, the
 * last one giving its current status.
 */
@Requires(uri=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetURIWorkflow implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    List<XLink> steps = URIRule.getWorkflowsForURI(req.getDatabase(), uri, req.getGroup());
    // Sorts the list in place by ascending id, so the step with the highest id is last.
    steps.sort(Comparator.comparing(XLink::getId));
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("workflow");
    out.field("uriid", uri.getId());
    // With no steps the status field is left out. For ids 12, 7, 30, the sort gives 7, 12, 30, and
    // the status of step 30 is written.
    if (!steps.isEmpty()) out.optionalField("status", steps.get(steps.size() - 1).getStatus());
    out.startCollection("steps");
    // Every step is written as a "step" element with the same fixed writeComment flags.
    for (XLink step : steps) out.writeComment(step, req.getDatabase(), "step", null, false, true, false, false);
    out.endCollection();
    out.endObject();
    // Flushed after the outer object is closed, so the whole document reaches the response.
    out.flush();
  }

}
