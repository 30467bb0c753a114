package com.obvavik.ai.embedding;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the PSML documents of a group that are embedded: those in its folders, not archived and not
 * in a folder the group's properties ignore.
 */
public final class GroupPSMLScanner {

  private final Database db;

  private final Group group;

  /**
   * @param db    The database.
   * @param group The group to scan.
   */
  public GroupPSMLScanner(Database db, Group group) {
    this.db = db;
    this.group = group;
  }

  /**
   * @return The references to the group's documents to embed.
   * @throws EmbeddingException If the database cannot be read.
   */
  public List<PSMLDocumentReference> scan() throws EmbeddingException {
    try {
      // LinkedHashSet: a URI listed under several folders is scanned once, in the order it was
      // first found.
      Set<Long> ids = new LinkedHashSet<>();
      for (GroupURI folder : this.group.getGroupURIsCol()) {
        ids.addAll(DatabaseQuery.getURIsByGroupURIIgnoreArchiveCol(this.db, folder, null, true));
      }
      List<PSMLDocumentReference> documents = new ArrayList<>();
      for (Long id : ids) {
        URI uri = DatabaseQuery.getURIById(this.db, id);
        // A URI that is no longer found (null), is not PSML, or is ruled out by the ignore
        // settings is skipped.
        if (uri != null && URIRule.isPSML(uri) && !EmbeddingEligibility.shouldIgnoreURI(uri, this.db)) {
          // Each reference carries the URI's last modification time and the group's id.
          documents.add(new PSMLDocumentReference(id, this.group.getId(), uri.getLastModified()));
        }
      }
      return documents;
    } catch (IOException | QueryFailedException ex) {
      throw new EmbeddingException("Unable to scan the documents of group " + this.group.getName(), ex);
    }
  }
}
