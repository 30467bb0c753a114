package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Check the status of a job.
 *
 */
@Requires(member=true, database=true, parameters={"jobid"})
public final class Check implements Generator, SingleCheck {

  /**
   * Only the user who created the job can check it; unknown jobs are not checked.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PublishJobDetails job = PublishJobs.getJob(req.getParameter(StandardParameters.jobid));
    // An unknown job imposes no permission check so that process can answer with NOT_FOUND instead
    // of forbidden.
    if (job == null) return new NoCheck();
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    // A job whose owner no longer exists cannot be checked by anyone.
    if (m == null) return new ForbiddenCheck();
    // If the member owns the job, OK
    if (m.getId().equals(req.getMember().getId())) return new ViewMemberCheck(m);
    // Unlike cancel, neither group editors nor administrators may check another member's job.
    return new ForbiddenCheck();
  }

  /**
   * Checks the status of the publication.
   * @throws IOException
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Checks that the job requested exists
    String jobid = req.getParameter(StandardParameters.jobid);
    // The job list can be cleared from the admin console, so a job ID that was valid earlier may
    // no longer be found here.
    PublishJobDetails job = PublishJobs.getJob(jobid);
    if (job == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "There are no jobs with ID "+jobid+", this may be because the job list has been refreshed from the admin console.");
      return;
    }

    // call PublishAPI to check state of the job
    Publisher publisher = new Publisher(Publisher.PublisherAction.CHECK);
    String id = req.getParameter(StandardParameters.jobid);
    publisher.setProcessID(id);

    // run the publish API and get the message back
    publisher.run();

    // The publisher's message is returned as is, without interpretation.
    String response = publisher.getResponse();

    // Just return the response
    XMLWriter xml = res.getXMLWriter();
    // The response is inserted as raw XML.
    xml.writeXML(response);
  }

}
