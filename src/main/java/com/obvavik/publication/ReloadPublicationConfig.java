/*
 * Reloads a project's configuration for one publication type, then clears the cached tables of
 * contents of every publication of that type whose default group shares the project's owner
 * directory. The permission check and the processing both test whether the request group is a
 * project, but with opposite outcomes: a non-project group passes permission with no check, then
 * process rejects it as a bad request. For each matching publication, the numbered TOC is
 * requested with the flag true, and then the per-release version caches, the "original" version
 * and the main TOC cache are cleared. The response is an empty object.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.obvavik.psml.toc.XRefLoopException;

/**
 * Reloads the publication configuration for the given group and publication type.
 *
 */
@Requires(database = true, group = true, parameters = { "publicationtype"})
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ReloadPublicationConfig implements Generator, SingleCheck{

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Non-project groups get NoCheck here only because process refuses them before touching any
    // configuration or cache.
    Group project = req.getGroup();
    // Assume it is OK if the group is not a project
    if (!GroupRule.isProject(project))
      return new NoCheck();
    else
      return new ConfigureProjectCheck(project);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    PublicationManager manager = PublicationManager.singleton();

    final Group project = req.getGroup();
    // Returning here means nothing is reloaded or cleared for a non-project group.
    if (!GroupRule.isProject(project)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Group must be a project");
      return;
    }
    // Get publication type to reload
    String publicationtype = req.getParameter(StandardParameters.publicationtype);

    // Reload publication type
    manager.reloadPublicationConfig(project, publicationtype);

    // Reload all publication of that type in that project
    List<Publication> pubs = DatabaseQuery.getPublicationsByProjectType(db, project.getName(), publicationtype);
    // Publications are selected by project name and type, so the owner-directory test below
    // further narrows the list.
    for (Publication pub : pubs) {
      Group group = DatabaseQuery.getGroupById(req.getDatabase(), pub.getDefaultGroupId());
      // Publications whose default group is missing or sits in another owner directory are
      // skipped, and their caches stay as they are.
      if (group != null && group.getOwnerDirectory().equals(project.getOwnerDirectory())) {
        try {
          // XRefLoopException is swallowed so that one looping publication neither stops the loop
          // nor skips clearing its own version caches below.
          manager.getNumberedTOC(db, pub, true);
        } catch (XRefLoopException e) {
          // ignore
        }
        // Reload/clear the version caches
        URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
        Collection<XLink> versions = URIRule.getReleasesForURI(req.getDatabase(), uri, pub, 1, -1, null);
        for (XLink version: versions) {
          manager.clearCachedTOCVersion(pub, version.getContentTitle());
        }
        // "original" is cleared on its own, in addition to the content title of each release
        // returned above.
        manager.clearCachedTOCVersion(pub, "original");
        manager.clearCachedTOC(pub);
      }
    }

    // The body is always an empty publication-config-reload object, and errors surface only as
    // exceptions.
    UniversalPrinter xml = res.getUniversalWriter();
    xml.startObject("publication-config-reload");
    xml.endObject();
  }

}
