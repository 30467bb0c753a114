package com.obvavik.ai.embedding;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A pointer to a PSML document that will lazily resolve its content.
 */
public final class PSMLDocumentReference implements Embeddable {

  /** URI identifier of the document. */
  private final long uriid;

  /** Group identifier that owns the document. */
  private final long groupid;

  /** Name of the workspace/group. */
  private String groupName = "";

  /** Document title. */
  private String title = "";

  /** Canonical document path. */
  private String path = "";

  /** Last modification timestamp (milliseconds since epoch). */
  private long lastModified = 0L;

  /** Logical document type used by embedding metadata and chunking rules. */
  private String documentType = "default";

  /**
   * Creates a PSML document reference without an initial modification date hint.
   *
   * @param uriid the URI identifier
   * @param groupid the owning group identifier
   */
  public PSMLDocumentReference(long uriid, long groupid) {
    this.uriid = uriid;
    this.groupid = groupid;
  }

  /**
   * Creates a PSML document reference with an initial modification date hint.
   *
   * @param uriid the URI identifier
   * @param groupid the owning group identifier
   * @param lastModified the last modification date hint, if known
   */
  public PSMLDocumentReference(long uriid, long groupid, @Nullable Date lastModified) {
    this.uriid = uriid;
    this.groupid = groupid;
    // A null date leaves the timestamp at epoch zero until resolve reads the real value.
    this.lastModified = lastModified != null ? lastModified.getTime() : 0L;
  }

  @Override
  public boolean isHelp() {
    // A document counts as help only when both its type is "help" and its group name ends in
    // "-help".
    return "help".equals(this.documentType)
        && this.groupName.endsWith("-help");
  }

  @Override
  public String getPath() {
    return this.path;
  }

  @Override
  public Long getUriid() {
    return this.uriid;
  }

  @Override
  public Long getGroupid() {
    return this.groupid;
  }

  @Override
  public String getGroupName() {
    return this.groupName;
  }

  @Override
  public String getDocumentTitle() {
    return this.title;
  }

  @Override
  public String getDocumentType() {
    return this.documentType;
  }

  @Override
  public LocalDateTime getLastModified() {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.lastModified), ZoneOffset.UTC);
  }

  @Override
  public @Nullable Reader resolve() throws EmbeddingException {
    try {
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        URI uri = DatabaseQuery.getURIById(db, this.uriid);
        Group group = DatabaseQuery.getGroupById(db, this.groupid);

        // A missing URI or group, a URI outside this group, or an ignored URI is treated as
        // deleted, so the service removes its embeddings.
        boolean deleted = checkDeleted(uri, group, db);

        // URIRule.isPSML is only reached in a useful way when uri is non-null, since a deleted
        // result skips the use of its value.
        boolean supported = URIRule.isPSML(uri);

        if (!deleted && supported) {
          // Fields are filled in only for documents that will be embedded, so deleted documents
          // keep their constructor values.
          this.path = uri.getPath();
          this.title = uri.getDisplayTitle();
          this.lastModified = uri.getLastModified().getTime();
          this.groupName = group.getName();
          this.documentType = Objects.toString(URIRule.getStyleConfig(uri), "default");
          DocumentContentResolver resolver = new DocumentContentResolver(this.uriid, group.getName());
          UserDetails.Builder userDetails = new UserDetails.Builder();
          // Transclusion runs with admin flags so that content included from other documents is
          // resolved as well.
          userDetails.setFlags("admin", "");
          resolver.setTransclude(userDetails.build());

          // The reader is created before commit and returned open, so the caller must close it.
          Reader reader = new BufferedReader(new InputStreamReader(resolver.getContent(db), StandardCharsets.UTF_8));
          tr.commit();
          return reader;
        }
        tr.commit();
      } catch (Exception ex) {
        if (tr != null) {
          tr.abort();
        }
        throw ex;
      } finally {
        // The database is closed on every path, including the early return with a reader.
        db.close();
        db = null;
      }
    } catch (IOException ex) {
      throw new EmbeddingException("Failed to resolve content because of a IO error: " + ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new EmbeddingException("Failed to resolve content because of a Database error: " + ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new EmbeddingException("Failed to resolve content: " + ex.getMessage(), ex);
    }
    // Reached only when the document is deleted or not PSML, which tells the service to remove its
    // embeddings.
    return null;
  }

  /**
   * Checks whether the URI should be ignored from embeddings, either because it or its group is missing,
   * because it does not belong to the group, or because it is not eligible for embedding.
   *
   * @param uri The URI to check; may be {@code null}.
   * @param group The owning group; may be {@code null}.
   * @param db The database to query.
   * @return {@code true} if the URI is deleted or should be ignored; {@code false} otherwise.
   */
  private boolean checkDeleted(@Nullable URI uri, @Nullable Group group, Database db) throws DatabaseException, IOException {
    if (uri == null || group == null || !URIRule.belongsToGroup(db, this.uriid, group.getName())) return true;
    return EmbeddingEligibility.shouldIgnoreURI(uri, db);
  }

  @Override
  public String toString() {
    return this.groupid + ":" + this.uriid;
  }

}
