/*
 * Starts background processing of document metadata for a group, which must not be a project, and
 * replies at once with the state of the task. getPermissionCheck requires that the member can be
 * viewed and the group edited. process validates the parameters and hands a ProcessMetadataThread
 * to the ProcessManager singleton. It then writes the thread inside a "metadata-process" object
 * and sets the status to ACCEPTED.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.thread.ProcessMetadataThread;

import java.io.IOException;

/**
 * A front-end generator to execute the ProcessMetadataThread, aiming at processing
 * metadata in documents in a group.
 *
 * @see com.obvavik.thread.ProcessMetadataThread
 */
@Requires(database=true, group=true, member=true, parameters="extension")
public final class ProcessMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A ViewMemberCheck on the requesting member that wraps an EditGroupCheck on the request's
    // group.
    return new ViewMemberCheck(req.getMember(), new EditGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String extension = req.getParameter(StandardParameters.extension);
    String documentType = req.getParameter(StandardParameters.document_type);
    // True only for the exact lowercase string "true"; an absent value defaults to "false".
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));
    // reject projects, this is for groups
    if (GroupRule.isProject(req.getGroup())) {
      // Projects are rejected before any thread is created.
      res.setError(GeneratorStatus.BAD_REQUEST, "Metadata can only be processed from a group (not a project).");
      return;
    }
    // The comparison ignores case, so "PSML" also needs a document type; every other extension
    // must come without one.
    if (extension.equalsIgnoreCase("psml")) {
      if (documentType == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The psml extension requires document-type.");
        return;
      }
    } else if (documentType != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The document-type is only for the psml extension.");
      return;
    }
    // start the thread

    ProcessMetadataThread thread = new ProcessMetadataThread(req.getMember().getUsername(), req.getGroup(),
        extension, overwrite, documentType);
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is started before the response is written, so the printed object reflects a
    // started task.
    manager.start(thread);

    // all done
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject();
    // ACCEPTED rather than OK, since this response does not wait for the processing to finish.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
