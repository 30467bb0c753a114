package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;

/**
 * This generator returns a string indicating whether the host corresponding to the serverName of the request was found
 * in the DB, or as a host alias. Possible values are "host-found", "alias-found", "no-hosts" if the host query
 * returns no hosts, "not-found".
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public class CheckCurrentHost implements Generator, SingleCheck {
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Database db = req.getDatabase();
    String hostname = req.getHttpServletRequest().getServerName();
    // Host names are compared in lower case, matching how the create and edit generators store
    // them.
    hostname = hostname.toLowerCase();

    // if hostname ends with a dot, remove it
    while(hostname.endsWith(".")) {
      // A fully qualified name such as "example.org." becomes "example.org"; the loop removes
      // every trailing dot, not just one.
      hostname = hostname.substring(0, hostname.length() - 1);
    }

    // Stays "not-found" when hosts exist but none matches the name or an alias.
    String status = "not-found";
    // The order matters: a host match wins over an alias match, and the host count query only runs
    // when neither matches.
    if (DatabaseQuery.getHostByName(db, hostname) != null) {
      status = "host-found";
    } else if (DatabaseQuery.getHostAliasByName(db, hostname) != null) {
      status = "alias-found";
    } else if (DatabaseQuery.getAllHostsAlpha(db, false, 1, 1, false).isEmpty()) {
      status = "no-hosts";
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("check-host");
      out.field("status", status);
    out.endObject();
    out.flush();
  }
}
