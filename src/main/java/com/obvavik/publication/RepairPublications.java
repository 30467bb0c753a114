/*
 * Repairs a group's publications by starting a background process thread, or only counts them. Any
 * start_thread value other than exactly "false", including a missing one, starts a
 * RepairPublicationsThread for the current member and group through ProcessManager. The thread's
 * XML state is then written inside publication-repair and the status is set to ACCEPTED. With
 * "false", the group's publications are loaded with page 1 and page size -1, and only their count
 * is written as total-publications.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Repairs the publications of a group.
 *
 * <p>Unless the <code>start_thread</code> parameter is "false", the repair runs in a new
 * process thread; otherwise only the total number of publications is returned.
 *
 * @see RepairPublicationsThread
 */
@Requires(group = true, member = true, database = true)
@PublicAPI
public final class RepairPublications implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Both branches need edit rights on the request group, including the one that only counts.
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();

    // Start the repair in a new Process Thread
    if(!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      RepairPublicationsThread thread = RepairPublicationsThread.newInstance(req.getMember().getUsername(), group);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      final XMLWriter xml = res.getXMLWriter();
      xml.openElement("publication-repair");
      thread.toXML(xml);
      xml.closeElement();
      // ACCEPTED is used because the repair keeps running in its thread after this response has
      // been sent.
      res.setStatus(GeneratorStatus.ACCEPTED);

    } else {
      // This count does not pass the boolean flag that the repair thread gives as true, so it may
      // differ from the thread's own total.
      List<Publication> publications = DatabaseQuery.getPublicationsByGroups(db, Collections.singleton(group.getName()), 1, -1);
      final XMLWriter xml = res.getXMLWriter();
      xml.element("total-publications", Long.toString(publications.size()));
    }
  }

}
