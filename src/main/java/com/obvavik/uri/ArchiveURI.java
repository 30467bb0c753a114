package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ArchiveURI implements Generator, SingleCheck {

  // Upper bound on numeric suffixes tried when the archive name is taken; if all are taken the
  // last candidate is returned anyway.
  private static final int MAX_COUNTER = 1000000000;

  public ArchiveURI() {
    super();
  }

  @Override
  @ContentPermission(ArchiveURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    if (URIs.isExternal(uri))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveURICheck(uri, req.getGroup()));
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri  = req.getURI();
    Group grp = req.getGroup();
    Database db = req.getDatabase();
    boolean removexrefs = req.getParameter(StandardParameters.removexrefs, false);
    // Group names map hyphens to folders, so group "acme-docs" gives "<prefix>/acme/docs/archive".
    String archivePath = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/archive";

    // Check it's not the archive itself, or already been archived
    if (archivePath.equalsIgnoreCase(uri.getPath())) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_ARCHIVE);
      return;
    }
    // The trailing slash keeps a sibling such as ".../archive2" from being treated as already
    // archived.
    if (uri.getPath().startsWith(archivePath + "/")) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ALREADY_ARCHIVED);
      return;
    }

    // Get default group URI for sub folders of /archive (if there isn't one this really is an error)
    GroupURI guri;
    try {
      guri = GroupURIRule.getDefaultGroupURI(grp);
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_DEFAULT_GROUPURI);
        return;
      }
    } catch (GetCollectionException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute default Group URI.");
      return;
    }

    // See if we need to create archive folders right down to month level
    // e.g. /archive/2015/10
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);
    // Archive folders are created top down, archive, then year, then month, because each level is
    // looked up or created as a single folder.
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Months are zero-indexed
    int month = now.get(Calendar.MONTH) + 1;
    archivePath += "/" + now.get(Calendar.YEAR);
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);

    // Month is zero padded to two digits, so October gives "10" and March gives "03", keeping
    // folders sorted.
    archivePath += "/" + ((month < 10) ? ("0" + month) : month);
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);

    // find a suitable filename
    String name;
    try {
      name = findArchiveName(db, uri, archivePath);
    } catch (QueryFailedException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute archive name.");
      return;
    }

    // Now create the move thread

    Long uriid = uri.getId();

    MoveURIThread thread = MoveURIThread.newInstance(true, req.getMember().getUsername(), grp);
    thread.addURIToMove(uriid, name);
    thread.setCommentGroups(Collections.singletonList(grp.getName()));
    thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);
    thread.setRemoveXRefs(removexrefs);
    // For folders run a separate thread instead
    if ("folder".equals(uri.getType())) {
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // Set response as accepted
      res.setStatus(GeneratorStatus.ACCEPTED);

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-archive");
      thread.print(out);
      out.endObject();
      out.flush();

    // All other URIs do it now
    } else {
      ProcessManager manager = ProcessManager.getInstance();
      manager.prepareForStart(thread, true);

      // A failed move aborts the whole transaction, which also discards any archive folders
      // created above.
      if (!thread.run(db, req.getTransaction())) {
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      } else {
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-archive");
        out.field("threadid", thread.getThreadID());
        if (thread.hasWarning()) {
          out.field("warning", true);
        }
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }
      // The thread was registered with the process manager even though it ran inline, so it is
      // cleared here once finished.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

  /**
   * Compute a name for the URI in the target that is not used yet.
   */
  private String findArchiveName(Database db, URI uri, String archiveRoot) throws QueryFailedException {
    // Index 0 holds the base name and index 1 the extension; only the base name has non-filename
    // characters replaced.
    String[] oldFilename = URIRule.getFilename(uri);
    oldFilename[0] = RuleUtils.replaceNonFilenameChars(oldFilename[0]);
    boolean  folder      = URIRule.isFolder(uri);
    boolean  filter      = URIs.isExternal(uri);
    String   archiveFilename = oldFilename[0] + oldFilename[1];
    for (int i = 1;  i < MAX_COUNTER; i++) {
      boolean exists = false;
      // External URIs have no file on disk, so only the database is checked for them.
      if (!filter) {
        // test real filesystem
        // get the folder from the path.
        String real_path  = URIRule.getRealPath(Settings.getContextPath(), archiveRoot + "/" + archiveFilename);
        if (new File(real_path).exists())
          exists = true;
      }
      if (!exists) {
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), RuleUtils.urlEncodeFilepath(archiveRoot + "/" + archiveFilename));
        if (turi != null)
          exists = true;
      }
      if (!exists)
        break;
      // Files get the counter before the extension ("report-1.pdf"), folders after the whole name
      // ("images-1").
      archiveFilename = folder ? oldFilename[0] + oldFilename[1] + "-" + i : oldFilename[0] + "-" + i + oldFilename[1];
    }

    // The final extension is stripped from file names, so "report-1.pdf" is returned as
    // "report-1"; folder names are kept whole.
    return folder ? archiveFilename : archiveFilename.replaceAll("\\.[^\\.]*?$", "");
  }

  /**
   * Return a folder specified by scheme, host, port and path. If the folder does not
   * exist, it is created.
   *
   * @param db          A valid database connection
   * @param tr          A valid transaction
   * @param scheme      the protocol
   * @param host        the hostname
   * @param port        the port (can be null)
   * @param path        the path of the web path
   *
   * @return The URI of the folder
   * @throws DatabaseException If there is a problem retrieving or creating the folder
   */
  private URI getFolderForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port, String path) throws DatabaseException {
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    if (uri == null) {
      uri = URIRule.createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, "folder");
      if (uri == null) {
        throw new DatabaseException("No group URI for: "+scheme+"://"+host+":"+port+path);
      } else {
        // Now make the folder for real
        String real_path =URIRule.getRealPath(Settings.getContextPath(), path);
        // mkdirs returns false when the directory already exists, so an existing directory without
        // a database entry is accepted as is.
        if (!new File(real_path).mkdirs() && !new File(real_path).isDirectory())
          throw new DatabaseException("Unable to create directory for: "+scheme+"://"+host+":"+port+path);
      }
    }
    return uri;
  }

}
