/*
 * Starts background processing of URL metadata for a given type, for a member allowed to edit all
 * URLs, and replies with the task as a "metadata-process" object with status ACCEPTED. The
 * overwrite and updatetype flags are true only for the exact string "true". The comma-separated
 * metadata properties are added to the thread before ProcessManager starts it.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.thread.ProcessURLMetadataThread;

import java.io.IOException;

/**
 * Unlike the group metadata generator, no group is required, only a type.
 */
@Requires(database=true, member=true, parameters="type")
public final class ProcessURLMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(final GeneratorRequest req) {
    // A ViewMemberCheck on the member that wraps an EditAllURLsCheck.
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  @Override
  public void process(final GeneratorRequest req, final GeneratorResponse res) throws IOException {
    String type = req.getParameter(StandardParameters.type);
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));
    boolean updatetype = "true".equals(req.getParameter(StandardParameters.updatetype, "false"));
    // Split on commas below: "a,b" gives ["a","b"], while the empty default gives a one-element
    // array holding an empty string, not an empty array.
    String metadataProperties = req.getParameter(StandardParameters.metadata_properties, ""); // defaults to empty if not supplied

    // Create the thread
    ProcessURLMetadataThread thread = new ProcessURLMetadataThread(req.getMember().getUsername(), type, updatetype, overwrite);
    // Add the properties to be checked /updated
    thread.addPropertiesToUpdate(metadataProperties.split(","));
    // And start it
    ProcessManager manager = ProcessManager.getInstance();
    // The properties are already set on the thread when it starts.
    manager.start(thread);

    // all done
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
