package com.obvavik.host;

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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.mail.MailHosts;

import java.io.IOException;

/**
 * Creates a new host with the specified name.
 *
 * <p>The name of the host is given by the parameter "name" (required).
 *
 * <p>If the name already exists in the database, an error message is returned.
 *
 * <p>Returns the created host inside a "host-creation" object.
 *
 */
@Requires(parameters = "name")
@Output(types = {OutputType.XML, OutputType.JSON})
public class CreateHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(final GeneratorRequest req, final GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Called so that the inserts below run inside the request transaction.
    req.getTransaction();

    // Get parameters
    String newHostName = req.getParameter(StandardParameters.name);
    // Both flags default to false when the parameter is absent.
    boolean external = req.getParameter(StandardParameters.external, false);
    boolean virtual = req.getParameter(StandardParameters.virtual, false);

    // Normalise host name
    newHostName = newHostName.toLowerCase();
    // checkHostName writes its own error to the response, so the method only needs to return.
    if (!Hosts.checkHostName(newHostName, res)) return;

    // Check that the name and host hasn't been used to create a host or an alias
    if (DatabaseQuery.getHostByName(db, newHostName) != null
        || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host name is already in use.");
      return;
    }

    // Only external hosts can be virtual
    if (virtual && !external) {
      // Rejects virtual=true without external=true, so a virtual internal host is never created.
      res.setError(GeneratorStatus.BAD_REQUEST, "Only external hosts can be created as virtual.");
      return;
    }

    // Create host
    Host newHost = Host.create(db);
    newHost.setName(newHostName);

    // Set external if specified
    if (external) {
      newHost.setExternal(Boolean.TRUE);
    }

    // Set virtual if specified
    if (virtual) {
      newHost.setVirtual(Boolean.TRUE);
    }

    // The returned host replaces the local reference so the written output reflects what was
    // stored.
    newHost = newHost.insert(db);

    // If an host has been added, clear the list of known internal hosts (if it is an internal host)
    if (!external) {MailHosts.clearInternalHosts();}

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-creation");
      out.writeHost(newHost);
    // The response is not flushed here, unlike the other host generators.
    out.endObject();
  }
}
