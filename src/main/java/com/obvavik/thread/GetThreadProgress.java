/*
 * Writes a process thread's progress as XML for the threadid parameter. getPermissionCheck and
 * process each look the thread up through ProcessManager. Access needs permission to view the
 * member who started the thread, and process further limits it to threads of the request's group.
 * clearIfFinished is called before the thread is written.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the progress for a thread
 *
 * <ul>
 *  <li><b>threadid</b> - the thread ID [required]
 * </ul>
 *
 *
 */
@Requires(parameters="threadid")
@PublicAPI
public final class GetThreadProgress implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String tid = req.getParameter(StandardParameters.threadid);
    ProcessThread thread = ProcessManager.getInstance().getThread(tid);
    // An unknown ID needs no permission, because process only answers NOT_FOUND for it.
    if (thread == null) return new NoCheck();
    // The member is found by the thread's username, so only those allowed to view the thread's
    // owner pass.
    return new ViewMemberCheck(DatabaseQuery.getMemberByUsername(req.getDatabase(), thread.getUsername()));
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
      // A thread from another group is reported as missing, so its existence is not revealed to
      // that group.
      if (group != null && !group.getId().equals(t.getGroupID())) {
        res.setError(GeneratorStatus.NOT_FOUND, "There are no threads in group " + group.getName() + " with ID " + tid);
        return;
      }
      // This runs before writing, and the thread is then written from the reference t fetched
      // above, not fetched again.
      manager.clearIfFinished(tid);
      XMLWriter xml = res.getXMLWriter();
      t.toXML(xml);
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "There are no threads with ID " + tid);
    }
  }

}
