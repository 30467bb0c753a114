/*
 * Cancels the process thread named by the threadid parameter and answers with an empty
 * thread-cancel element. Permission depends on the request's group: without a group a system
 * administrator is required, otherwise edit rights in that group. process then answers NOT_FOUND
 * when a found thread belongs to another group, so group editors cannot cancel threads outside
 * their group.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Cancels a thread in progress.
 *
 * <ul>
 *  <li><b>threadid</b> - the thread ID [required]
 * </ul>
 *
 *
 */
@Requires(parameters="threadid")
@PublicAPI
public final class CancelThread implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group gp = req.getGroup();
    // Requests outside any group can reach threads of every group, hence the stricter admin check.
    if (gp == null) return new AdminSystemCheck();
    return new EditURICheck(gp);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ProcessManager manager = ProcessManager.getInstance();
    String tid = req.getParameter(StandardParameters.threadid);

    ProcessThread t = manager.getThread(tid);
    if (t != null) {
      Group group = req.getGroup();
      // NOT_FOUND is returned rather than a permission error, so callers cannot tell whether the
      // ID exists in another group.
      if (group != null && !group.getId().equals(t.getGroupID())) {
        res.setError(GeneratorStatus.NOT_FOUND, "There are no threads in group " + group.getName() + " with ID " + tid);
        return;
      }
    }
    // Reached when the thread's group matches, when the request has no group, or when getThread
    // returned null; the ID is passed to the manager as given.
    manager.cancel(tid);
    XMLWriter xml = res.getXMLWriter();
    // The reply is the same empty element whatever the manager did with the ID.
    xml.emptyElement("thread-cancel");
    xml.flush();
  }

}
