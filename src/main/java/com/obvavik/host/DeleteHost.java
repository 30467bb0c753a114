package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.mail.MailHosts;

import java.io.IOException;

/**
 * Deletes a host with the specified name.
 *
 * <p>The name of the host is given by the parameter "name" (required).
 *
 * <p>If the name does not correspond to a host, an error message is
 * returned and nothing is saved.
 *
 * <p>If this host is still referenced in the system then an error message is returned.
 *
 * <p>Returns XML in the form:
 * <pre>
 * &lt;host-delete/&gt;
 * </pre>
 */
@Requires(parameters = "name")
@Output(types = {OutputType.XML, OutputType.JSON})
public class DeleteHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();
    // Called so that the delete below runs inside the request transaction.
    req.getTransaction();

    // Get the parameter
    String hostName = req.getParameter(StandardParameters.name);

    // Normalise host name
    hostName = hostName.toLowerCase();

    // Check that the host exists
    Host host = DatabaseQuery.getHostByName(db, hostName);
    // The name must match a host exactly after lowercasing; alias names are not resolved to their
    // host.
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Check if the host is still referenced
    if (DatabaseQuery.isHostReferenced(db, host)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Host is still being used and cannot be deleted.");
      return;
    }

    // The deletion happens before the cache is cleared and the event logged, so both only occur
    // after a successful delete.
    host.delete(db);

    // If an host has been deleted, clear the list of known internal hosts
    MailHosts.clearInternalHosts();

    // Log deletion
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Host {} was deleted", hostName);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-delete");
    out.endObject();
    out.flush();
  }

}
