/*
 * A generator that runs a named batch action on an explicit comma-separated list of IDs. It parses
 * every ID before building a processor, so one bad ID rejects the whole request. It then executes
 * the processor, turns exceptions and refused permissions into error statuses, and otherwise
 * writes a "batch-action" object. That object holds either the publisher's XML output or the
 * started thread's own printed details, and the response status is ACCEPTED.
 */
package com.obvavik.action;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Generator of URIs or XLinks batch actions.
 *
 */
@Requires(member = true, group = true, parameters= {
    "object",
    "action",
    "ids"
  })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class RunBatchAction implements Generator, SingleCheck {

  // The caller must be able to view the member and the group; per-object permissions are checked
  // later in ActionProcessor.execute.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(),
        new ViewGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);
    String idsAsString = req.getParameter(StandardParameters.ids);
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];

    // Parsing stops at the first bad token, so "12,ab,7" fails with the message "invalid ID ab".
    for (int i = 0; i < ids.length; i++) {
      try {
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid ids parameter: invalid ID "+idsStr[i]);
        return;
      }
    }
    // Checked after parsing, so an empty split result is rejected before any processor is built.
    if (ids.length == 0) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid ids parameter is empty");
      return;
    }

    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) {
      return;
    }
    ActionProcessor.ActionResult result;
    try {
      result = processor.execute(ids);
    } catch (ActionException ex) {
      // The exception's client-error flag picks between 400 and 500.
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    // execute stops collecting after eleven refused IDs, so this message lists at most eleven. For
    // two refusals it reads "Forbidden for 2 objects: 5, 9".
    if (!forbidden.isEmpty()) {
      String msg = "Forbidden for "+forbidden.size()+" object"+(forbidden.size() == 1 ? "" :"s")+": "+forbidden.stream().map(Object::toString).collect(Collectors.joining(", "));
      res.setError(GeneratorStatus.FORBIDDEN, msg);
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    // Echoes the ids parameter exactly as the client sent it.
    out.field("ids", idsAsString);
    // A publisher response is copied in as XML. Otherwise a process action lets its thread print
    // its own state.
    if (result.getPublisherResponse() != null) {
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }
    out.endObject();
    out.flush();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
