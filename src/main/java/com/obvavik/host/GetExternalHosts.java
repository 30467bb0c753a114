/*
 * Lists the external hosts in the database as a "hosts" object holding a collection of hosts,
 * written as XML or JSON. The permission check admits only what AdminSystemCheck allows. process
 * then reads the paging parameters, asks the database for one page of external hosts, and writes
 * every host it gets back. A failed query is logged and answered with a server error before any
 * output is started.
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
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;

/**
 * Return the external hosts in the database.
 *
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetExternalHosts implements Generator, SingleCheck {

  /**
   * The maximum of hosts that can be returned.
   */
  private static final int MAX_NB_RESULTS = 200;

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(final GeneratorRequest req, final GeneratorResponse res) throws IOException {

    // Get the logger
    Logger logger = req.getLogger(this);

    // Page defaults to 1 and pagesize to MAX_NB_RESULTS (200) when absent; both are read as longs
    // and narrowed to int.
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, (long) MAX_NB_RESULTS)).intValue();
    Collection<Host> hosts;
    try {
      // The true argument restricts the query to external hosts, in alphabetical order.
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), true, page, pagesize, false);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load external hosts from DB: "+ ex.getMessage());
      // Returning here keeps the error response from being followed by a partial "hosts" object.
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");

    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    // Every host the query returned is written, so the page size alone bounds the output.
    for (Host host : hosts) {
      out.writeHost(host);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
