/*
 * Unresolves the cross-references of an archived URI through an UnresolveXRefsThread. External
 * URIs are forbidden; otherwise the member must pass the view check and be able to edit the URI in
 * the group. A folder is handled in the background and answered with 202 Accepted. A single
 * document runs inline on the request's database and transaction. Both paths print the thread's
 * status as an xref-unresolve object, in XML or JSON.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.thread.UnresolveXRefsThread;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;

@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class UnresolveXRefs implements Generator, SingleCheck {

  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(GeneratorRequest)
   */
  @Override
  @ContentPermission(EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    // External URIs are refused whatever the member's group rights.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), uri)) ;
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(GeneratorRequest, GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    Member member = req.getMember();
    Group group = req.getGroup();
    Database db = req.getDatabase();
    // This guard runs before any thread is created, so a missing member or URI never reaches the
    // rule checks.
    if (member == null || uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing member or URI");
      return;
    }
    // We only work on archived URIs
    if (!URIRule.isArchived(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_ARCHIVED);
      return;
    }
    // Each request queues exactly one URI id on a new thread.
    UnresolveXRefsThread thread = UnresolveXRefsThread.newInstance(member.getUsername(), group);
    thread.addURI(uri.getId());
    ProcessManager manager = ProcessManager.getInstance();
    // start unresolving asynchronously for folders, synchronously otherwise
    if (URIRule.isFolder(uri)) {
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // The thread runs in the request's own transaction, so its changes succeed or fail with the
      // request.
      manager.prepareForStart(thread, true);
      if (!thread.run(db, req.getTransaction())) {
        // On failure the transaction is aborted so that partial changes are not kept. The status
        // object below is still written after the error.
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      }
      String threadid = thread.getThreadID();
      // Only a thread that was given an id can be cleared from the manager.
      if (threadid != null) manager.clearIfFinished(threadid);
    }
    // send back status
    @SuppressWarnings("resource")
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("xref-unresolve");
    thread.print(out);
    out.endObject();
    out.flush();
  }

}
