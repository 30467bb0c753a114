package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * API endpoint to move a URI, folder or project to another location.
 * <pre>{@code
 * <parameters>
 * <destination-uri>         to specify the destination URI for this folder                         </destination-uri>
 * <destination-guri>        to specify the destination group URI for this project or shared folder </destination-guri>
 * <name>                    the name of the new URI                                               </name>
 * <comment-groups>          the comma-separated list of groups whose comments should be migrated  </comment-groups>
 * </parameters>
 * }</pre>
 * @category REST API
 *
 * @api {uri} /uri/move?uri=:id[&name=string&destination-uri=:id&destination-guri=:id&comment-groups=string]  Move/rename a URI, folder or project
 * @apiName move-uri
 * @apiGroup URI
 *
 * @apiUse member
 * @apiUse uri_folder_not_empty
 *
 * @apiParam {Number} destination-uri (optional)  the URI ID of the parent folder of the specified URI (when moving a folder)
 * @apiParam {Number} destination-guri (optional)  the group URI ID of the parent folder (when moving a project)
 * @apiParam {String} name (optional)  the new name of the URI
 * @apiParam {String} comment-groups (optional)  comma-separated list of groups to migrate their comments
 *
 * @apiDescription
 *  Moving/renaming a folder is an asynchronous process; other URIs are moved directly.
 *
 * @resource
 *  URI to be moved.
 *
 * @response uri-move
 */
@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class MoveURI implements Generator, MultipleCheck {

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<>();

    // external URIs cannot be moved
    URI uri = req.getURI();
    // A single forbidden check replaces all other checks for external URIs.
    if (URIs.isExternal(uri))
      return Collections.singletonList((PermissionCheck)new ForbiddenCheck());

    // moving a folder containing shared group URIs requires configuring the project
    if (URIRule.isFolder(uri)) {
      // This finds group URIs at or below the folder path. Each shared one adds a project
      // configuration check, because the move changes its location.
      Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(req.getDatabase(),
          uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(), true, true);
      for (GroupURI gu : guris)
        if (GroupURIRule.isShared(req.getDatabase(), gu))
          checks.add(new ConfigureProjectCheck(URIRule.getDefaultGroupForURI(uri)));
    }

    checks.add(new EditURICheck(req.getGroup(), uri));

    // check destination URI
    long id;
    id = req.getParameter(StandardParameters.destination_uri, -1L);
    // -1 means the parameter was absent, and then no destination check is added.
    if (id != -1L)
      checks.add(new EditURICheck(DatabaseQuery.getURIById(req.getDatabase(), id)));
    id = req.getParameter(StandardParameters.destination_guri, -1L);
    if (id != -1L)
      checks.add(new EditURICheck(DatabaseQuery.getGroupURIById(req.getDatabase(), id)));

    // check group for comment migration
    String commentgroups = req.getParameter(StandardParameters.comment_groups, "");
    // Edit rights on the current group are required only when comment migration is requested.
    if (!commentgroups.isEmpty())
      checks.add(new EditGroupCheck(req.getGroup()));

    return checks;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // Get the new name of the resource
    String newName = req.getParameter(StandardParameters.name);
    // A name starting with a dot is rejected. A null or empty name passes this check.
    if (newName != null && !newName.isEmpty() && newName.charAt(0) == '.') {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a '.'.");
      return;
    }

    URI uri = req.getURI();
    Group grp = req.getGroup();
    Database db = req.getDatabase();

    Long uriid = uri.getId();

    // Groups whose comments should be migrated
    String group_param = req.getParameter(StandardParameters.comment_groups, "");
    // An empty parameter gives an empty list instead of a list holding one empty string.
    List<String> commentGroups = "".equals(group_param) ? new ArrayList<String>() :
      Arrays.asList(req.getParameter(StandardParameters.comment_groups, "").split(","));

    // Create the thread object
    MoveURIThread thread = MoveURIThread.newInstance(false, req.getMember().getUsername(), grp);
    thread.addURIToMove(uriid, newName);
    thread.setCommentGroups(commentGroups);
    thread.setDestinationURIID(req.getParameter(StandardParameters.destination_uri, -1L));
    thread.setDestinationGroupURIID(req.getParameter(StandardParameters.destination_guri, -1L));

    // Run the thread in the background if it is a folder
    if ("folder".equals(uri.getType())) {
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      res.setStatus(GeneratorStatus.ACCEPTED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-move");
      thread.print(out);
      out.endObject();
      out.flush();

    // Simple URIs are handled directly in the current thread
    } else {
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is registered but run synchronously here, using the request's own transaction.
      manager.prepareForStart(thread, true);

      // try to run the thread...
      if (!thread.run(db, req.getTransaction())) {
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
        // A failed move aborts the transaction so that partial changes are not committed.
        req.getTransaction().abort();
      } else {
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-move");
        out.field("threadid", thread.getThreadID());
        if (thread.hasWarning()) out.field("warning", true);
        // The URI is reloaded by ID so the response shows its state after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }

      // clear thread
      manager.clearIfFinished(thread.getThreadID());
    }
  }

}
