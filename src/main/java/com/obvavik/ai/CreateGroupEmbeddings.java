/*
 * Starts a background embedding scan for one group and reports it without waiting for it to
 * finish. Only callers with edit access to the group get through, and only groups listed as AI
 * projects are accepted. When asked, the group's stored embeddings are removed from every
 * collection before the scanner thread is started through the process manager. The response holds
 * the thread's printed state and ends with an accepted status.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddableScannerThread;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateGroupEmbeddings implements Generator, SingleCheck {

  /**
   * Edit access to the group is required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    assert group != null;
    return new EditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // Defaults to false, so existing embeddings are kept unless the caller asks for a clear.
    boolean clear = req.getParameter(StandardParameters.clear, false);
    // This check runs before any deletion, so a group outside the configured projects loses
    // nothing and gets a bad-request error.
    boolean includes = AIConfig.getInstance().getProjects().includes(group.getName());
    if (!includes) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Embeddings are not supported for this group");
      return;
    }

    // Clear existing embeddings
    if (clear) {
      // Deletion finishes before the scanner starts, so the new scan does not run alongside the
      // old embeddings being removed.
      EmbeddingManager embeddingManager = EmbeddingRuntime.getInstance().manager();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, group);
      }
    }

    // Start the group scanner thread
    EmbeddableScannerThread thread = EmbeddableScannerThread.newGroupInstance(member.getUsername(), group);
    // The scan is limited to this group's name, with project content included.
    thread.setIncludeProjects(true);
    thread.setGroups(group.getName());
    ProcessManager manager = ProcessManager.getInstance();
    // Runs asynchronously; this method returns while the scan may still be running.
    manager.start(thread);

    // The printed thread state is taken just after start, and the status is then set to accepted
    // rather than a normal success.
    final UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-embeddings");
    thread.print(out);
    out.endObject();

    // Return accepted status
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
