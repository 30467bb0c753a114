/*
 * Lists every OAuth client returned by OAuthQuery.listAllClients, without paging, for callers that
 * pass the OAuth-management check. Each client is written through writeClient inside a clients
 * collection nested in a clients object, in the order the query returns them.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;
import java.util.List;

/**
 * Service listing all clients registered to the application.
 */
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListClients implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Retrieve the clients from the database
    Database db = req.getDatabase();
    // An empty list still produces the enclosing object and an empty collection, because the start
    // and end calls run regardless.
    List<Client> clients = OAuthQuery.listAllClients(db);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("clients");
    out.startCollection("clients", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Client client : clients) {
      out.writeClient(client);
    }
    out.endCollection();
    out.endObject();
    // The closing calls mirror the opening ones in reverse order: the collection, then the object,
    // then the flush.
    out.flush();
  }
}
