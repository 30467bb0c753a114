/*
 * Handles a request to change the scheme and optionally the port of a host's URIs by starting a
 * HostModifyURIsThread under the requesting member's username. The work runs through the
 * ProcessManager, and the response carries a "host-update" object with the thread's printed state
 * and the status ACCEPTED. Only members passing the admin system check may call it.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.thread.HostModifyURIsThread;

import java.io.IOException;

@Requires(member = true, parameters = { "host" })
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class ModifyURIs implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    HostModifyURIsThread thread = new HostModifyURIsThread(req.getMember().getUsername(), req.getParameter(StandardParameters.host));
    thread.setNewScheme(req.getParameter(StandardParameters.scheme));
    // -1 is the default when no port parameter is given, and then no port is set on the thread, so
    // only the scheme may change.
    long port = req.getParameter(StandardParameters.port, -1L);
    if (port != -1L) {
      thread.setNewPort((int)port);
    }
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is started before printing, so the "host-update" object shows the thread as
    // started.
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-update");

    // Wrapping the thread's own output in "host-update" keeps the response shape fixed, whatever
    // the thread prints.
    thread.print(out);

    out.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
