package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Check the status of all jobs.
 *
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class CheckAll implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Listing jobs across every group is limited to administrators.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  /**
   * Checks the status of the publications from all groups.
   * @throws IOException
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Does the user want to refresh the jobs from the publisher before reading
    if ("true".equals(req.getParameter(StandardParameters.refresh_publisher))) {
      // load the currently known jobs
      Publisher publisher = new Publisher(Publisher.PublisherAction.PEEK);
      // PEEK reloads the currently known jobs from the publisher, so the list printed below
      // reflects the publisher's state and not only what was cached.
      publisher.run();
    }

    UniversalPrinter out = res.getUniversalWriter();
    // A null group means jobs from all groups are printed.
    PublishJobs.printCurrentJobs(null, out);
    // Flushing is required for the buffered JSON or XML output to be written.
    out.flush();
  }

}
