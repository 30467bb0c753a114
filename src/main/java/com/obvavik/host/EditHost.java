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
 * Input: current name of the host ("name") (required), optional new name ("new_name"),
 * "external" and "virtual" flags.
 *
 * Output:
 *
 * If the new name already exists in the database, an error message is returned.
 *
 * <p>Otherwise the modified host is returned inside a "host-modification" object.
 *
 */
@Requires(parameters = "name")
@Output(types = {OutputType.JSON, OutputType.XML})
public class EditHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();
    // Called so that the changes below run inside the request transaction.
    req.getTransaction();

    // Get the parameters values
    String hostName = req.getParameter(StandardParameters.name);
    String newHostName = req.getParameter(StandardParameters.new_name);
    // The flags are read as raw strings so that an absent value leaves the host unchanged; only
    // the exact strings "true" and "false" change it.
    String external = req.getParameter(StandardParameters.external);
    String virtual = req.getParameter(StandardParameters.virtual);

    // Normalise host name
    hostName = hostName.toLowerCase();

    // Check that the host exists
    Host host = DatabaseQuery.getHostByName(db, hostName);
    // The lookup uses the current name; alias names are not resolved here.
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Update if external
    if ("true".equals(external)) {
      host.setExternal(Boolean.TRUE);
    } else if ("false".equals(external)) {
      host.setExternal(Boolean.FALSE);
    }

    // Update if virtual
    if ("true".equals(virtual)) {
      host.setVirtual(Boolean.TRUE);
    } else if ("false".equals(virtual)) {
      host.setVirtual(Boolean.FALSE);
    }

    // Update name
    if (newHostName != null) {

      // Normalise host name
      newHostName = newHostName.toLowerCase();

      // checkHostName writes its own error, so flag changes already made in memory are simply
      // dropped on return.
      if (!Hosts.checkHostName(newHostName, res)) return;

      // Check that the name and host hasn't been used to create a host or an alias
      if (DatabaseQuery.getHostByName(db, newHostName) != null
          || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The host name is already in use.");
        return;
      }

      host.setName(newHostName);

      // If an host has been renamed, clear the list of known internal hosts (even if the
      // host is external)
      MailHosts.clearInternalHosts();
    }

    // Log modification
    SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host {} ({}) was modified", hostName,
        host.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-modification");
      out.writeHost(host);
    out.endObject();
    out.flush();
  }

}
