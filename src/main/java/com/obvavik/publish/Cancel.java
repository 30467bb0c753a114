package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Cancel a job.
 *
 */
@Requires(member=true, database=true, parameters={"jobid"})
public final class Cancel implements Generator, SingleCheck {

  /**
   * Only the user who created the job, editors of its group or administrators can cancel it.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Unknown job IDs are refused outright, so a cancel request never reaches the publisher for a
    // job this server does not list.
    PublishJobDetails job = PublishJobs.getJob(req.getParameter(StandardParameters.jobid));
    if (job == null) return new ForbiddenCheck();
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    Group gp = DatabaseQuery.getGroupByName(req.getDatabase(), job.getGroup());
    // If the job's owner or group no longer exists in the database, only an administrator can
    // cancel it.
    if (m == null || gp == null) return new AdminSystemCheck();
    // If the member owns the job, then OK
    if (m.getId().equals(req.getMember().getId())) return new ViewMemberCheck(m);
    // Anyone else must be able to edit the job's group.
    return new EditGroupCheck(gp);
  }

  /**
   * Cancels the publication.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // call PublishAPI to cancel the job
    Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
    // The job ID is passed unchanged to the publisher, which reports the outcome in its response.
    String id = req.getParameter(StandardParameters.jobid);
    publisher.setProcessID(id);

    // run the publish API and get the message back
    publisher.run();
    String response = publisher.getResponse();

    // Just return the response
    XMLWriter xml = res.getXMLWriter();
    // The publisher's response is written as raw XML, so it must be well-formed for the output to
    // stay valid.
    xml.writeXML(response);
  }

}
