package com.obvavik.base.document;

import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the successive edits of a fragment, to track where each part of its content comes from.
 *
 * <p>An edit is an xlink of the group on the locator of the fragment, with the content role
 * "Documentation" ("Documentation-Original" for the content of the file, "Documentation-Hidden"
 * when the fragment was deleted) and the fragment as a content (see
 * {@link DocumentContentResolver}).
 */
public final class FragmentTracker {

  /**
   * An edit of the fragment: its xlink and the content it gave the fragment.
   */
  public static final class Edit {

    /**
     * The xlink is both the origin of the content and what the origin attributes are read from.
     */
    private final XLink xlink;

    private final String content;

    Edit(XLink xlink, String content) {
      this.xlink = xlink;
      // content is never null: it is "" when the edit has no data.
      this.content = content;
    }

    /**
     * Prints the edit: its id, date, whether it is the original or deleted the fragment, and its
     * authors.
     *
     * @param out Where to print
     */
    public void print(UniversalPrinter out) {
      out.startObject("edit");
      out.field("id", this.xlink.getId().longValue());
      if (this.xlink.getDate() != null) out.field("created", ISO8601.format(this.xlink.getDate().getTime(), ISO8601.DATETIME));
      if ("Documentation-Original".equals(this.xlink.getContentRole())) out.field("original", true);
      if ("Documentation-Hidden".equals(this.xlink.getContentRole())) out.field("deleted", true);
      out.writeEditMembers(this.xlink);
      out.endObject();
    }
  }

  private final URI uri;

  private final String fragment;

  private final Group group;

  private final Database db;

  /**
   * @param uri      The document
   * @param fragment The fragment
   * @param group    The group editing the document
   * @param db       The database
   */
  public FragmentTracker(URI uri, String fragment, Group group, Database db) {
    this.uri = uri;
    this.fragment = fragment;
    this.group = group;
    this.db = db;
  }

  /**
   * @param start The id of the first edit, negative from the first
   * @param end   The id of the last edit, negative to the last
   * @return The edits of the fragment between them (drafts left out), oldest first
   * @throws DatabaseException If they cannot be loaded
   */
  public List<Edit> loadEdits(long start, long end) throws DatabaseException {
    List<Edit> edits = new ArrayList<>();
    for (XLink xl : DatabaseQuery.getXLinksByURIGroupEditsFragment(this.db, this.uri, this.group, this.fragment, false)) {
      long id = xl.getId().longValue();
      // Bounds are inclusive ids, and a negative bound means none. Start 10 and end 20 keeps ids
      // 10 to 20.
      if ((start >= 0 && id < start) || (end >= 0 && id > end)) continue;
      String content = "";
      for (Content c : xl.getContentsCol()) {
        // When several contents have data, the last one is used.
        if (c.getData() != null) content = c.getData();
      }
      edits.add(new Edit(xl, content));
    }
    return edits;
  }

  /**
   * @param edit An edit
   * @return Its content, coming from it
   */
  public static TrackedContent<Edit> toTrackedContent(Edit edit) {
    // The edit itself is the origin of all its content.
    return new TrackedContent<>(edit.content, edit);
  }

  /**
   * @param edit An edit
   * @return The reference of the content coming from it: its id
   */
  public static String toOriginReference(Edit edit) {
    // The same id as the "edit" attribute of toOriginAttributes.
    return edit.xlink.getId().toString();
  }

  /**
   * @param edit An edit
   * @return The attributes of the content coming from it: its id, date and author
   */
  public static Map<String, String> toOriginAttributes(Edit edit) {
    Map<String, String> atts = new LinkedHashMap<>();
    // Insertion order fixes the attribute order: edit, created, author.
    atts.put("edit", edit.xlink.getId().toString());
    if (edit.xlink.getDate() != null) atts.put("created", ISO8601.format(edit.xlink.getDate().getTime(), ISO8601.DATETIME));
    if (edit.xlink.getMember() != null) {
      atts.put("author", edit.xlink.getMember().getFirstName() + " " + edit.xlink.getMember().getSurname());
    }
    return atts;
  }

}
