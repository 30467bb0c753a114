package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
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
import java.util.List;

import org.slf4j.Logger;

/**
 * Return a list of all hosts in the database in JSON or XML format.
 *
 * <p>It accepts a parameter "<code>external</code>" which if
 * true will result in returning external hosts (false by default).
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public class GetAllHosts implements Generator, SingleCheck {

  /**
   * The maximum of hosts that can be returned.
   */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Unlike the other host generators, the check is built from the servlet request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get the logger
    Logger logger = req.getLogger(this);

    // Get the parameter regarding external or not
    boolean external = req.getParameter(StandardParameters.external, false);

    // For paging
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    // Defaults to 1000 per page when no page size is given; page defaults to 1.
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, (long) MAX_NB_RESULTS)).intValue();
    List<Host> hosts;
    try {
      // The last argument differs from GetExternalHosts, and the result may hold more than
      // pagesize hosts, which the header check below relies on.
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), external, page, pagesize, true);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load hosts from DB: "+ ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");

    // Write header
    if (hosts.size() > pagesize) out.field("limitreached", true);
    // JSON_ONLY means the collection wrapper appears in JSON output only.
    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);

    // Only output the number of results requested
    for (int i = 0; i < hosts.size() && i < pagesize; i++) {
      out.writeHost(hosts.get(i));
    }
    out.endCollection();
    out.endObject();
    out.flush();

  }
}
