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
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

/**
 * Create a host alias.
 *
 * Parameters:
 *  - hostname, the name of the host to which to add an alias (required)
 *  - aliasname, the name to use for the host alias (required)
 *
 * Returns an XML string with the following structure:
 * <pre>
 * &lt;alias-creation&gt;
 *   &lt;alias id="" name=""/&gt;
 * &lt;/alias-creation&gt;
 * </pre>
 *
 */
@Requires(parameters = {"hostname", "aliasname"})
@Output(types = {OutputType.XML, OutputType.JSON})
public class CreateHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(final GeneratorRequest req, final GeneratorResponse res)
      throws DatabaseException, IOException {
    // Unlike CreateHost, no transaction is requested before adding the alias.
    Database db = req.getDatabase();
    // Get parameters
    String hostName = req.getParameter(StandardParameters.hostname);
    String aliasName = req.getParameter(StandardParameters.aliasname);

    // Normalise host name
    hostName = hostName.toLowerCase();
    aliasName = aliasName.toLowerCase();

    // Check that the host exists
    Host host = DatabaseQuery.getHostByName(db, hostName);
    // The owning host must exist before the alias name is validated, so an unknown host yields 404
    // even for a badly formed alias.
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    } 
    
    // checkHostName writes its own error to the response, so the method only needs to return.
    if (!Hosts.checkHostName(aliasName, res)) return;  

    // Check that the alias name hasn't been used to create a host or an alias
    if (DatabaseQuery.getHostByName(db, aliasName) != null
        || DatabaseQuery.getHostAliasByName(db, aliasName) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          HostErrorID.NAME_ALREADY_EXISTS,
          "The host alias name is already in use.");
      return;
    }

    // Create host alias
    HostAlias alias = HostAlias.create(db);
    alias.setName(aliasName);
    // Attaching the alias to the host is the only step that stores it; no separate insert is
    // called here.
    host.addHostAliases(alias);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-creation");
      out.startObject("alias");
        // The id is read after addHostAliases, so it is expected to be assigned by that call.
        out.field("id", alias.getId().longValue());
        out.field("name", alias.getName());
      out.endObject();
    out.endObject();
    out.flush();
  }
}
