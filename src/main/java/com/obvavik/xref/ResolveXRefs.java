/*
 * Starts cross-reference resolution for a group, or reports how much it would cover. The
 * permission check forbids a URI outside the group and otherwise requires edit rights on the
 * group. process picks the group folder: for a folder URI, the first group folder that includes
 * this group; without a URI, the group's default group folder. Unless start_thread is exactly
 * "false", it starts a ResolveXRefsThread and returns the thread's XML with 202 Accepted.
 * Otherwise it only writes the number of URIs involved.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.thread.ResolveXRefsThread;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(group=true, member=true, database=true)
@PublicAPI
public final class ResolveXRefs implements Generator, SingleCheck {

  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(GeneratorRequest)
   */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A URI that does not belong to the group is refused outright, before edit rights are
    // considered.
    if (req.getURI() != null && !URIRule.belongsToGroup(req.getDatabase(), req.getURI().getId(), req.getGroup().getName()))
      return new ForbiddenCheck();
    return new EditGroupCheck(req.getGroup());
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(GeneratorRequest, GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Group group = req.getGroup();

    GroupURI guri = null;
    // Stays null at group level, so neither the thread nor the count is limited to a subfolder.
    String folderpath = null;

    // This can specify a folder and group, or just a group.
    if (uri != null) {
      // Check that the URI is a folder
      if (!"folder".equals(uri.getType())) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);
        return;
      }
      // For example, folder /a/b becomes /a/b/ before it is passed to the thread as its subpath
      // and to the count query.
      folderpath = uri.getPath() + "/";

      // Check it's not in the default group folder of another group
      Group defgroup = URIRule.getDefaultGroupForURI(req.getDatabase(), uri.getId());
      // The ids are compared as long values because == on two Long objects compares references. A
      // folder in this group's own default folder, or in no default folder, passes.
      if (defgroup != null && defgroup.getId().longValue() != group.getId().longValue()) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.IN_ANOTHER_DEFAULT_GROUP_FOLDER, "Folder "+uri.getPath() + " is in the default group folder for group "+defgroup.getName());
        return;
      }

      // Find the GroupURI for the group
      for (GroupURI aguri : uri.getGroupURIsCol()) {
        // contains relies on Group equality, and the first matching group folder wins.
        if (aguri.getGroupsCol().contains(group)) {
          guri = aguri;
          break;
        }
      }
      if (guri == null) {
        // This is reported as a server error because the permission check has already required the
        // URI to belong to the group.
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find group folder for folder "+uri.getPath());
        return;
      }

    } else {
      // At group level, get the default group folder
      guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_DEFAULT_GROUPURI);
        return;
      }
    }

    // Any value other than exactly "false", including a missing parameter, starts the thread.
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {

      // Instantiate the thread with the group and the group folder
      ResolveXRefsThread thread = ResolveXRefsThread.newInstance(req.getMember().getUsername(), group, guri.getId());

      // Set the subpath
      thread.setSubPath(folderpath);

      // Start the thread
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // Send result as XML
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("xref-resolution");
      // The thread's state is written right after start, so it reflects only the start of the run.
      thread.toXML(xml);
      xml.closeElement();
      res.setStatus(GeneratorStatus.ACCEPTED);

    } else {

      // Counts the URIs in the group folder under folderpath; a null folderpath counts the whole
      // folder. The last argument depends on whether the URI is archived.
      Long total = com.obvavik.db.DatabaseQuery.getNumberURIsByGroupURIIgnoreArchiveCol(req.getDatabase(), guri, folderpath, !URIRule.isArchived(uri));
      XMLWriter xml = res.getXMLWriter();
      xml.element("total-uris", Long.toString(total.longValue()));
    }
  }

}
