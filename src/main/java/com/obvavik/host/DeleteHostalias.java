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
 * Delete a host alias.
 *
 * Parameters:
 *  - name, the name of the host alias to delete (required)
 *
 * Returns an XML string with the following structure:
 * <pre>
 * &lt;alias-delete&gt;
 * &lt;/alias-delete&gt;
 * </pre>
 */
@Requires(parameters = "name")
@Output(types = {OutputType.XML, OutputType.JSON})
public class DeleteHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // No transaction is requested here, unlike DeleteHost and EditHost.
    Database db = req.getDatabase();

    // Get the parameter
    String aliasName = req.getParameter(StandardParameters.name);

    // Normalise host name
    aliasName = aliasName.toLowerCase();

    // Check that the alias exists
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);
    // Only alias names are searched; passing a host name gives 404.
    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // No reference check is done for aliases, unlike DeleteHost, and the internal host cache is
    // not cleared.
    alias.delete(db);

    // Log deletion
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Host alias {} was deleted", aliasName);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-delete");
    out.endObject();
    out.flush();
  }

}
