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
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

/**
 * Edit a host alias.
 *
 * Parameters:
 *  - name, the name of the host alias to edit (required)
 *  - new_name, the new name to give to the host alias (optional)
 *
 * Returns an XML string with the following structure:
 * <pre>
 * &lt;alias-modification&gt;
 *   &lt;alias id="" name=""/&gt;
 * &lt;/alias-modification&gt;
 * </pre>
 */
@Requires(parameters = "name")
@Output(types = {OutputType.XML, OutputType.JSON})
public class EditHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // No transaction is requested here, unlike EditHost.
    Database db = req.getDatabase();

    // Get the parameters values
    String aliasName = req.getParameter(StandardParameters.name);
    String newAliasName = req.getParameter(StandardParameters.new_name);

    // Normalise host name
    aliasName = aliasName.toLowerCase();

    // Check that the alias exists
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);
    // Only alias names are searched; a host name gives 404.
    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // Update name
    if (newAliasName != null) {

      // Normalise alias name
      newAliasName = newAliasName.toLowerCase();

      // checkHostName writes its own error to the response, so the method only needs to return.
      if (!Hosts.checkHostName(newAliasName, res)) return;

      // Check that the name and host hasn't been used to create a host or an alias
      if (DatabaseQuery.getHostByName(db, newAliasName) != null
          || DatabaseQuery.getHostAliasByName(db, newAliasName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The host alias name is already in use.");
        return;
      }

      // Unlike EditHost, renaming an alias does not clear the internal host cache.
      alias.setName(newAliasName);
    }

    // Log modification
    SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host alias {} ({}) was modified", aliasName,
        alias.getId());

    // The id and name written are the values after any rename.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-modification");
      out.startObject("alias");
        out.field("id", alias.getId().longValue());
        out.field("name", alias.getName());
      out.endObject();
    out.endObject();
    out.flush();
  }
}
