package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Check the status of the current jobs for the group.
 *
 */
@Requires(group=true, database=true)
public final class CheckGroup implements Generator, SingleCheck {

  /**
   * To check the group being published you have to have edit access
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Viewing a group's publish jobs requires edit access to that group.
    return new EditGroupCheck(req.getGroup());
  }

  /**
   * Checks the status of the publications from a given group.
   * @throws IOException
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get the XML from Publish Jobs manager
    XMLWriter xml = res.getXMLWriter();
    // Only jobs for the requested group name are included.
    String xml2 = PublishJobs.getCurrentJobsAsXML(req.getGroup().getName());
    xml.writeXML(xml2);
  }

}
