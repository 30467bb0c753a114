package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Returns statistics for all generators on this server.
 *
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetGeneratorStatistics implements Generator, SingleCheck {

  /**
	 * Creates a new Generator
	 */
  public GetGeneratorStatistics() {
  }

  /**
   * This creator requires the admin permission.
   *
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  /**
   * Writes the statistics of the generators.
   *
   * @param req The HTTP servlet request
   * @param res The response
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    StatisticsCollector collector = StatisticsCollector.getInstance();
    // Only the exact value "true" clears the collected statistics before they are written.
    if ("true".equals(req.getParameter(StandardParameters.reset, "false"))) {
      collector.clear();
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.write(collector);
    out.flush();
  }

}
