/*
 * Runs admin-only control actions on the embedding pipeline, chosen by the required action
 * parameter. The actions delete stored embeddings, pause or resume the queue processor, start a
 * scan thread, start a scan and resume together, or cancel queued work. Each action returns an
 * ActionResult that process prints as an embedding object. An unknown action sets a bad-request
 * error and prints nothing. Delete, scan and cancel all read the groups parameter, and in delete
 * and scan the name -help is handled apart from real group names.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProjectsConfig;
import com.obvavik.ai.embedding.EmbeddableScannerThread;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;
import com.obvavik.ai.util.Strings;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@Requires(database=true, parameters="action")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ManageEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    String action = req.getParameter(StandardParameters.action);
    // Requires lists action as a needed parameter, so it is expected to be present here.
    assert action != null;
    ActionResult result;
    switch (action) {
      case "delete" -> result = delete(action, req);
      case "pause" -> result = pause(action);
      case "resume" -> result = resume(action);
      case "scan" -> result = scan(action, req);
      case "start" -> result = start(action, req);
      case "cancel" -> result = cancel(action, req);
      default -> result = unknownAction(action, res);
    }

    // A null result means an error has already been set on the response, so nothing else is
    // written.
    if (result != null) {
      UniversalPrinter out = res.getUniversalWriter();
      result.print(out);
      out.flush();
    }
  }

  private @Nullable ActionResult unknownAction(String action, GeneratorResponse res) {
    res.setError(GeneratorStatus.BAD_REQUEST, "Unknown action: "+action);
    return null;
  }

  // Removes embeddings from both the DOCUMENTS and MANIFEST collections for each target, so the
  // two are cleared together.
  private ActionResult delete(String action, GeneratorRequest req) {
    EmbeddingManager embeddingManager = EmbeddingRuntime.getInstance().manager();
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    List<String> groups = Strings.asList(req.getParameter(StandardParameters.groups, ""));
    EmbeddingCollection collection = EmbeddingCollection.DOCUMENTS;

    // allgroups only takes effect when no groups are listed, so a listed group always wins. With
    // neither, the loop does nothing and the result reports "0 groups deleted".
    if (groups.isEmpty() && allgroups) {
      embeddingManager.deleteAllEmbeddings(collection);
      embeddingManager.deleteAllEmbeddings(EmbeddingCollection.MANIFEST);
      return new ActionResult(action, true, "All embeddings deleted");
    }

    var deleted = new ArrayList<String>();
    for (String groupName : groups) {
      // -help is deleted by group ID -1 rather than through a Group object, and it is reported as
      // "help".
      if ("-help".equals(groupName)) {
        embeddingManager.deleteGroupEmbeddings(collection, -1L);
        embeddingManager.deleteGroupEmbeddings(EmbeddingCollection.MANIFEST, -1L);
        deleted.add("help");
      } else {
        // A group that is not found, or whose lookup fails, is skipped and not counted. The action
        // is still reported as successful.
        final Group group = getGroup(req, groupName);
        if (group != null) {
          embeddingManager.deleteGroupEmbeddings(collection, group);
          embeddingManager.deleteGroupEmbeddings(EmbeddingCollection.MANIFEST, group);
          deleted.add(groupName);
        }
      }
    }

    return new ActionResult(action, true, deleted.size()+" groups deleted!");
  }

  private ActionResult pause(String action) {
    // pause returns false when processing is already paused. That changes only the message;
    // successful is true either way.
    boolean done = EmbeddingQueueProcessor.getInstance().pause();
    return new ActionResult(action, true, done ? "Embeddings processing paused" : "Embeddings processing already paused");
  }

  private ActionResult resume(String action) {
    boolean done = EmbeddingQueueProcessor.getInstance().resume();
    return new ActionResult(action, true, done ? "Embeddings processing resumed" : "Embeddings processing already resumed");
  }

  private ActionResult scan(String action, GeneratorRequest req) {
    ProjectsConfig config = AIConfig.getInstance().getProjects();
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    List<String> groups = Strings.asList(req.getParameter(StandardParameters.groups, ""));
    // Named groups are kept only if the projects config includes them, and -help is always
    // excluded here. Example: a list holding -help and a group the config excludes leaves
    // groupsNotHelp empty, so help is scanned and projects are not.
    List<String> groupsNotHelp = groups.stream().filter(g -> !g.equals("-help") && config.includes(g)).toList();
    Member member = req.getAuthenticatedMember();
    assert member != null;
    EmbeddableScannerThread thread = EmbeddableScannerThread.newServerInstance(member.getUsername());
    // With no groups and allgroups=true, both help and projects are scanned. With no groups and no
    // allgroups, both flags stay false.
    thread.setIncludeHelp(groups.contains("-help")       || (groups.isEmpty() && allgroups));
    thread.setIncludeProjects(!groupsNotHelp.isEmpty()   || (groups.isEmpty() && allgroups));
    thread.setGroups(groupsNotHelp);
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is handed to ProcessManager, so this returns once the scan is started, not when
    // it ends.
    manager.start(thread);
    return new ActionResult(action, true, "Embeddings scanning started");
  }

  // Starts a scan and then resumes the queue processor. The resume outcome is ignored, and the
  // scan's result is returned.
  private ActionResult start(String action, GeneratorRequest req) {
    ActionResult result = scan(action, req);
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    processor.resume();
    return result;
  }

  private ActionResult cancel(String action, GeneratorRequest req) {
    Set<String> groups = Strings.asSet(req.getParameter(StandardParameters.groups, ""));
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    // With no groups, the whole EmbeddingScheduler is cleared. Otherwise only entries in the queue
    // processor whose group name is in the set are removed.
    if (groups.isEmpty()) {
      EmbeddingScheduler.getInstance().clear();
      return new ActionResult(action, true, "Removed all documents from queue");
    } else {
      processor.removeIf(e -> groups.contains(e.getGroupName()));
      return new ActionResult(action, true, "Removed all documents in specified groups from queue");
    }
  }

  // A failed query is logged and treated like a missing group, so delete skips that name.
  private @Nullable Group getGroup(GeneratorRequest req, String groupName) {
    Database db = req.getDatabase();
    try {
      return DatabaseQuery.getGroupByName(db, groupName);
    } catch (QueryFailedException ex) {
      req.getLogger(this).error("Unable to query group", ex);
      return null;
    }
  }

  // Printed as an embedding object with action, successful and message fields. Every result built
  // in this class has successful set to true.
  private record ActionResult(String action, boolean successful, String message) implements UniversallyPrintable {

    @Override
    public void print(OutputPrinter out) {
      out.startObject("embedding");
      out.field("action", this.action);
      out.field("successful", this.successful);
      out.field("message", this.message);
      out.endObject();
    }
  }

}
