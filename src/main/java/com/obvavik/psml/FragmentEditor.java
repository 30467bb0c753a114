package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Saves an edit of a fragment of a document for a group: an xlink with the content role
 * "Documentation" on the locator of the fragment, whose content is the fragment (see
 * {@link DocumentContentResolver}), with the xrefs of the fragment and an optional note; before
 * the first edit, one with the role "Documentation-Original" and the content from the file.
 */
public final class FragmentEditor {

  /** The outcome of an edit. */
  public enum Status {
    /** Saved. */
    OK,
    /** Same as the current content: nothing saved. */
    NOT_MODIFIED,
    /** The xrefs could not be stored. */
    XREF_ERROR,
    /** The content is not a valid fragment. */
    VALIDATION_ERROR,
    /** Anything else. */
    UNKNOWN_ERROR
  }

  /** The id of the root element of a fragment. */
  private static final Pattern ROOT_ID = Pattern.compile("^\\s*(?:<\\?xml[^>]*>\\s*)?<[\\w-]+[^>]*?\\sid=\"([^\"]*)\"");

  private final URI uri;

  private final String fragment;

  private final Member author;

  private final Group group;

  private String notesContent;

  private String notesTitle;

  private String[] notesLabels;

  private Status status = Status.UNKNOWN_ERROR;

  private final List<String> errors = new ArrayList<>();

  private XLink edit;

  /**
   * @param uri      The document
   * @param fragment The fragment ("default" for the metadata)
   * @param author   Who edits it
   * @param group    The group the edit is for
   */
  public FragmentEditor(URI uri, String fragment, Member author, Group group) {
    this.uri = uri;
    this.fragment = fragment;
    this.author = author;
    this.group = group;
  }

  /**
   * A note to save with the edit (none when the content is <code>null</code>).
   *
   * @param content Its content
   * @param title   Its title
   * @param labels  Its labels, <code>null</code> for none
   */
  public void setNotes(String content, String title, String[] labels) {
    this.notesContent = content;
    this.notesTitle = title;
    this.notesLabels = labels;
  }

  /**
   * Saves the content of the fragment, unless it is invalid or unchanged (see {@link #getStatus()}).
   *
   * @param db        The database
   * @param content   The new content: the fragment element (or the metadata)
   * @param mediatype Its media type
   * @param type      The type of edit (the xlink type), <code>null</code> for none
   * @param labels    The labels of the edit, <code>null</code> for none
   * @param checkId   Whether the content must be a fragment element with the fragment's id
   * @throws DatabaseException If the database fails
   * @throws IOException       If the current content cannot be read
   */
  public void edit(Database db, String content, String mediatype, String type, String[] labels, boolean checkId)
      throws DatabaseException, IOException {
    this.errors.clear();
    List<String> wf;
    try {
      wf = XMLHelpers.validateWellFormednessReturnErrors(content);
    } catch (Exception ex) {
      wf = List.of(ex.getMessage());
    }
    if (!wf.isEmpty()) {
      this.errors.addAll(wf);
      this.status = Status.VALIDATION_ERROR;
      return;
    }
    Matcher m = ROOT_ID.matcher(content);
    if (checkId && (!m.find() || !this.fragment.equals(m.group(1)))) {
      this.errors.add("The content must be a fragment with id '" + this.fragment + "'");
      this.status = Status.VALIDATION_ERROR;
      return;
    }
    String current = current(db);
    if (normalize(content).equals(normalize(current))) {
      this.errors.add("The content of fragment " + this.fragment + " is unchanged");
      this.status = Status.NOT_MODIFIED;
      return;
    }
    Date now = new Date();
    // Edited first: the fragment's content from the file is kept as the original, by nobody
    if (!current.isEmpty() && DatabaseQuery.getXLinksByURIGroupEditsFragment(db, this.uri, this.group, this.fragment, false).isEmpty()) {
      xlink(db, "Documentation-Original", null, null, null, "application/vnd.obvavik.psml+xml", current, now).setMember(null);
    }
    this.edit = xlink(db, "Documentation", type, null, labels, mediatype, content, now);
    if (this.notesContent != null) {
      xlink(db, "Note", null, this.notesTitle, this.notesLabels, "application/vnd.obvavik.psml+xml", this.notesContent, now);
    }
    XRefMediator mediator = new XRefMediator(this.group, this.uri, this.author, now, db);
    mediator.setCreateEdit(true);
    mediator.setFailOnFirstError(false);
    String doc = "<document><section id=\"edit\">" + XMLUtils.removeXMLDeclaration(content) + "</section></document>";
    try {
      mediator.mediateNewDocument(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
    } catch (XRefException ex) {
      this.errors.add(ex.getMessage());
    }
    this.errors.addAll(mediator.getErrors());
    this.status = this.errors.isEmpty() ? Status.OK : Status.XREF_ERROR;
  }

  /** @return The outcome of the last edit */
  public Status getStatus() {
    return this.status;
  }

  /** @return The errors of the last edit */
  public List<String> getErrors() {
    return this.errors;
  }

  /** @return The xlink of the edit saved, <code>null</code> if none */
  public XLink getEdit() {
    return this.edit;
  }

  /** The current content of the fragment for the group, empty if none. */
  private String current(Database db) throws IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setFragment(this.fragment);
    resolver.setPSMLFormat(true);
    try (InputStream in = resolver.getContent(db)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (URIException ex) {
      return "";
    }
  }

  private XLink xlink(Database db, String role, String type, String title, String[] labels, String mediatype,
      String data, Date date) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setType(type);
    xl.setContentTitle(title);
    if (labels != null) xl.setLabels(String.join(",", labels));
    xl.setDate(date);
    xl.setMember(this.author);
    xl.addGroups(this.group);
    Content c = Content.create(db);
    c.setType(mediatype);
    c.setData(data);
    xl.addContents(c);
    xl.insert(db);
    LocatorRule.addXLinkToLocator(db, xl, this.uri, this.fragment);
    return xl;
  }

  private static String normalize(String xml) {
    return XMLUtils.removeXMLDeclaration(xml).replaceAll(">\\s+<", "><").trim();
  }
}
