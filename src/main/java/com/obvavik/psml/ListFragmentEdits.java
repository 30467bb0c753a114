/*
 * Lists the edits recorded on one fragment of a URI, as XML or JSON. The ETag comes from the URI's
 * last-modified time. process checks that the fragment exists in the edit group, then queries that
 * group's edit XLinks for the fragment. Each link is written as a "draft" or "edit" object with
 * its ID, creation time, deleted and original flags, editors and notes. The outer object and
 * collection are closed in a finally block, so the output stays closed even when a query fails.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Collection;

@Requires(group=true, uri=true, parameters="fragment")
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListFragmentEdits implements Generator, SingleCheck, Cacheable {

  @Override
  public String getETag(GeneratorRequest req) {
    // The ETag is the URI's last-modified time in milliseconds as a string, so it changes only
    // when that time changes.
    return String.valueOf(req.getURI().getLastModified().getTime());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs need the check for editing all URLs; other URIs need view access in the
    // request group.
    return URIs.isExternal(req.getURI())? new EditAllURLsCheck() : new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    
    // Group used for edits
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Check fragment exists
    String fragment = req.getParameter(StandardParameters.fragment);
    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // Find edits
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("edits");
    // The collection is marked JSON_ONLY.
    out.startCollection("edits", OutputPrinter.CollectionOption.JSON_ONLY);

    try {
      Collection<XLink> edits = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, uri, group, fragment, true);
      for (XLink edit : edits) {

        // Links with status "Documentation-Draft" are named "draft" and, in JSON only, also get a
        // draft flag set to true.
        boolean isDraft = "Documentation-Draft".equals(edit.getStatus());
        out.startObject(isDraft ? "draft" : "edit");

        if (isDraft) {
          out.field("draft", true, OutputPrinter.FieldOption.JSON_ONLY);
        }

        out.field("id", edit.getId().longValue());

        if (edit.getDate() != null) {
          out.field("created", ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME));
        }

        // A "Documentation-Hidden" content role marks the edit as deleted.
        if ("Documentation-Hidden".equals(edit.getContentRole())) {
          out.field("deleted", true);
        }

        // An original version gets an original flag instead of edit members; every other link has
        // its edit members written.
        if ("Documentation-Original".equals(edit.getContentRole())) {
          out.field("original", true);

        } else {
          out.writeEditMembers(edit);
        }

        Collection<XLink> notes = DatabaseQuery.getRepliesByContentRole(db, edit, new String[]{ "Documentation-Note" }, null);
        // The notes collection is written only when the edit has at least one reply with the
        // "Documentation-Note" role.
        if (!notes.isEmpty()) {
          out.startCollection("notes");
          for (XLink note : notes) {
            PSMLContentBuilder.note(note, out);
          }
          out.endCollection();
        }

        out.endObject();
      }

    } finally {
      // These closings match the startObject and startCollection above, and flush sends the output
      // even if the query threw.
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

}
