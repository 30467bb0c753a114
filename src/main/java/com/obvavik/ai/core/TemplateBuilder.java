package com.obvavik.ai.core;

import com.obvavik.ai.prompt.Attachment;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.ai.prompt.TextTemplate;
import com.obvavik.ai.util.Help;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds documents to a prompt template: the current document, related (handpicked) documents and
 * retrieved documents or help articles. Each is loaded, redacted, into the parameters the prompt
 * is made with, and the template refers to it by an attachment.
 */
public final class TemplateBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateBuilder.class);

  /**
   * This is given the same redaction engine that is used here for titles and help articles.
   */
  private final AttachmentManager attachments;

  private final PromptTemplate.Builder builder;

  private final Map<String, String> parameters;

  private final RedactionEngine redaction;

  /**
   * Counts related documents that loaded, so their refs run "related1", "related2", ... with no
   * gaps.
   */
  private int related = 0;

  /**
   * Shared by retrieved documents and help articles. For example, a document and then an article
   * get "retrieved1" and "retrieved2".
   */
  private int retrieved = 0;

  /**
   * @param db         The database.
   * @param group      The group of the documents.
   * @param member     The member asking.
   * @param base       The template to add to.
   * @param parameters The parameters of the prompt, to which the documents are added.
   * @param redaction  The redaction of the group.
   */
  public TemplateBuilder(Database db, Group group, Member member, PromptTemplate base,
      Map<String, String> parameters, RedactionEngine redaction) {
    this(db, group, member, PromptTemplate.builder(base), parameters, redaction);
  }

  /**
   * @param db         The database.
   * @param group      The group of the documents.
   * @param member     The member asking.
   * @param builder    The builder of the template to add to.
   * @param parameters The parameters of the prompt, to which the documents are added.
   * @param redaction  The redaction of the group.
   */
  public TemplateBuilder(Database db, Group group, Member member, PromptTemplate.Builder builder,
      Map<String, String> parameters, RedactionEngine redaction) {
    this.attachments = new AttachmentManager(db, group, member);
    this.attachments.setRedactionEngine(redaction);
    this.builder = builder;
    this.parameters = parameters;
    this.redaction = redaction;
  }

  /**
   * Adds the current document, as the attachment "document"; when the template has no such
   * attachment, it is added after the user's content.
   *
   * @param uri         The document.
   * @param publication The publication it is shown in, <code>null</code> for none.
   * @param metadata    The publication's metadata, <code>null</code> for none.
   * @throws UncheckedIOException If the document cannot be found or read.
   */
  public void addDocument(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) {
    // The document is loaded before anything is changed. A load failure leaves both the parameters
    // and the template untouched.
    this.parameters.put("document", dataURI(uri, publication, metadata));
    if (!this.builder.listAttachmentRefs().contains("document")) {
      // The label depends only on the MIME type starting with "image".
      this.builder.addUser(new TextTemplate(uri.getType().startsWith("image") ? "\nMy image is:\n" : "\nMy document is:\n"));
      this.builder.addUser(new Attachment("document"));
    }
  }

  /**
   * Adds the current document; one that cannot be read is left out (and logged).
   *
   * @param uri The document.
   */
  public void addDocument(URI uri) {
    try {
      addDocument(uri, null, null);
    } catch (UncheckedIOException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to add document {} to prompt", uri.getId(), ex);
    }
  }

  /**
   * Adds a related document, after the user's content, as the attachment "related" + its number.
   *
   * @param uri         The document.
   * @param publication The publication it is shown in, <code>null</code> for none.
   * @param metadata    The publication's metadata, <code>null</code> for none.
   * @throws UncheckedIOException If the document cannot be found or read.
   */
  public void addRelated(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) {
    // The counter moves only after the load succeeds. If the second of three documents fails, the
    // refs are "related1" and "related2".
    String ref = "related" + (this.related + 1);
    this.parameters.put(ref, dataURI(uri, publication, metadata));
    this.related++;
    // The title goes into the prompt text itself, not through an attachment, so it is redacted
    // here.
    this.builder.addUser(new TextTemplate("\nRelated document \"" + this.redaction.redact(uri.getDisplayTitle()) + "\":\n"));
    this.builder.addUser(new Attachment(ref));
  }

  /**
   * Adds a related document; one that cannot be read is left out (and logged).
   *
   * @param uri The document.
   */
  public void addRelated(URI uri) {
    try {
      addRelated(uri, null, null);
    } catch (UncheckedIOException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to add related document {} to prompt", uri.getId(), ex);
    }
  }

  /**
   * Adds a retrieved document in Markdown, numbered from 1 with the help articles; one that cannot
   * be read is left out (and logged).
   *
   * @param uri   The document.
   * @param uriid Its id.
   */
  public void addRetrievedDocument(URI uri, Long uriid) {
    try {
      // The Markdown is used as returned by the attachment manager, which holds the redaction
      // engine. Help articles are redacted below instead.
      addRetrieved(this.attachments.asMarkdown(uri));
    } catch (URIException | IOException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to add retrieved document {} to prompt", uriid, ex);
    }
  }

  /**
   * Adds a retrieved help article in Markdown, numbered from 1 with the documents; one that cannot
   * be read is left out (and logged).
   *
   * @param path The path of the article in the help.
   */
  public void addRetrievedHelp(String path) {
    try {
      // Help articles are loaded outside the attachment manager, so they are redacted here.
      addRetrieved(this.redaction.redact(Help.loadArticleAsMarkdown(path)));
    } catch (IOException ex) {
      LOGGER.warn("Unable to add help article {} to prompt", path, ex);
    }
  }

  private String dataURI(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) {
    try {
      return this.attachments.asDataURI(uri, publication, metadata);
    } catch (URIException | IOException ex) {
      // Wrapping the error means the three-argument methods declare nothing. The one-argument
      // variants catch the wrapped error and log it.
      throw new UncheckedIOException(new IOException("Unable to load document " + uri.getId(), ex));
    }
  }

  private void addRetrieved(String markdown) {
    // Pre-increment numbers the first retrieved item 1. It is called only after the content has
    // loaded, so failures leave no gaps.
    int n = ++this.retrieved;
    String ref = "retrieved" + n;
    // URLEncoder encodes a space as '+', which a data URI would keep as a literal plus. A real '+'
    // is already "%2B", so "a b+c" becomes "a%20b%2Bc".
    this.parameters.put(ref, "data:text/plain," + URLEncoder.encode(markdown, StandardCharsets.UTF_8).replace("+", "%20"));
    // The begin and end markers carry the same number as the ref "retrieved" + n.
    this.builder.addUser(new TextTemplate("\n=== BEGIN RETRIEVED DOCUMENT " + n + " ===\n"));
    this.builder.addUser(new Attachment(ref));
    this.builder.addUser(new TextTemplate("\n=== END RETRIEVED DOCUMENT " + n + " ===\n\n"));
  }

  /**
   * @return The template with the documents added.
   */
  public PromptTemplate build() {
    return this.builder.build();
  }

}
