package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A standard content fragment.
 *
 */
public final class Fragment {

  /**
   * Section id to which this fragment is associated to.
   */
  private String sectionId = null;

  /**
   * File fragment id of this fragment.
   */
  private final String fragment;

  /**
   * Content type of this fragment.
   */
  private String contentType;

  /**
   * List of parts which make up this fragment.
   */
  private final List<ContentPart> parts = new ArrayList<ContentPart>();

  /**
   * Calculated contents of this fragment.
   */
  private StringBuffer contents = null;

  /**
   * Calculated contents of this fragment for comparison purpose.
   */
  private StringBuffer comparisonContents = null;

  /**
   * List of links associated to this fragment.
   */
  private final List<XRef> xrefs = new ArrayList<XRef>();

  /**
   * Id of the main edit xlink.
   */
  private Long editXLinkID = null;

  /**
   * Marks this fragment as deleted.
   */
  private boolean isDeleted = false;

  /**
   * Does a link inside this fragment has been modified ?
   */
  private boolean hasModifiedXRefs = false;

  /**
   * Labels for this fragment.
   */
  private String labels = null;

  /**
   * List of all notes.
   */
  private final List<Note> notes = new ArrayList<Note>();

  /**
   * Create a new standard content fragment.
   *
   * @param frag The fragment path of this section
   * @param ctype The content type of this fragment.
   */
  public Fragment(String frag, String ctype) {
    this.fragment = frag;
    this.contentType = ctype;
  }

  /**
   * Sets the section id associated to this fragment.
   *
   * @param sectId The section id associated to this fragment
   */
  public void setSectionId(String sectId) {
    this.sectionId = sectId;
  }

  /**
   * Set the xlinkID for the current section.
   *
   * @param xlinkid
   *          The id of the edit xlink.
   */
  public void setEditXLinkID(String xlinkid) {
    // A missing or non-numeric id clears any earlier value rather than keeping it.
    try {
      this.editXLinkID = Long.parseLong(xlinkid);
    } catch (NumberFormatException ex) {
      this.editXLinkID = null;
    }
  }

  /**
   * @return The currently set labels.
   */
  public String getLabels() {
    return this.labels;
  }

  /**
   * Set the labels for this fragment.
   *
   * @param labs The labels for this fragment.
   */
  public void setLabels(String labs) {
    // An empty value is ignored, so labels once set cannot be cleared through this method.
    if (!Strings.isEmpty(labs)) {
      this.labels = labs;
    }
  }

  /**
   * Add a note to this fragment.
   *
   * @param title The title of this note.
   * @param content The body of this note.
   * @param labs The labels for this note.
   */
  public void addNote(String title, String content, String labs) {
    Note note = new Note(title, content, labs);
    this.notes.add(note);
  }

  /**
   * Get a note from this fragment.
   *
   * @param index The index of this note
   * within the list of notes.
   *
   * @return The note stored at that index.
   */
  public Note getNote(int index) {
    // Returns null past the end; a negative index still throws from the list.
    if (index >= this.notes.size())
      return null;
    return this.notes.get(index);
  }

  /**
   * Does this fragment has this note ?
   *
   * @param note The note we are looking for.
   * @return True if this notes is part of this fragment.
   */
  public boolean hasNote(Note note) {
    if (note == null) return false;
    // Lookup uses Note.equals, so any note with equal title, content and labels matches.
    return this.notes.contains(note);
  }

  /**
   * Returns the section id associated to this fragment.
   *
   * @return The section id.
   */
  public String sectionId() {
    return this.sectionId;
  }

  /**
   * Does this fragment has an edit xlink id ?
   *
   * @return True if an xlink id has been set false otherwise.
   */
  public boolean hasEditXLink() {
    return this.editXLinkID != null;
  }

  /**
   * @return The xlink id of this file fragment if it has one.
   */
  public Long getEditXlinkID() {
    return this.editXLinkID;
  }

  /**
   * Set if this section has been deleted.
   *
   * @param deleted True if this section has been deleted otherwise false.
   */
  public void setDeleted(boolean deleted) {
    this.isDeleted = deleted;
  }

  /**
   * Alters the fragment content type.
   *
   * @param contenttype The new content type for this fragment.
   */
  public void setContentType(String contenttype) {
    this.contentType = contenttype;

    // Buffers already computed are unescaped again for the new type; they are not rebuilt, so
    // switching away from text/plain does not restore the escapes.
    this.unescapeXML(this.contents);
    this.unescapeXML(this.comparisonContents);
  }

  /**
   * @return The content type of this fragment.
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * Does this fragment will be deleted during the section load process.
   *
   * @return <code>true</code> if this section has been deleted otherwise <code>false</code>.
   */
  public boolean isDeleted() {
    return this.isDeleted;
  }

  /**
   * Adds a list of contents to this fragment.
   *
   * @param allparts
   *          The list of content parts.
   */
  public void addContents(List<ContentPart> allparts) {
    this.parts.addAll(allparts);
  }

  /**
   * Adds an xref to this fragment.
   *
   * @param xref
   *          The xref.
   */
  public void addXref(XRef xref) {
    this.xrefs.add(xref);
  }

  /**
   * @return The contents of this fragment formatted as XML.
   */
  public StringBuffer getContents() {
    // Contents are cached after the first computation; later addContents calls do not invalidate
    // the cache.
    if (this.contents == null) this.computeContents();
    return this.contents;
  }

  /**
   * @return The contents of this fragment formatted as XML normalised for easy comparison.
   */
  public StringBuffer getComparisonContents() {
    if (this.comparisonContents == null) this.computeContents();
    return this.comparisonContents;
  }

  /**
   * Generate on the fly the content of this fragment by assembling its parts and putting the
   * xref to their correct location.
   */
  private void computeContents() {
    // Both buffers are rebuilt together from all parts, so they stay aligned; parts added after
    // this are not reflected until the buffers are recomputed.
    this.contents = new StringBuffer();
    this.comparisonContents = new StringBuffer();
    for (ContentPart part : this.parts) {
      this.contents.append(part.toString());
      this.comparisonContents.append(part.toComparisonString());
    }
    this.unescapeXML(this.contents);
    this.unescapeXML(this.comparisonContents);
  }

  /**
   * Sets to true if this fragment has links that has been modified.
   *
   * @param hasXRefs True if an xref has been modified.
   */
  public void setHasModifiedXRefs(boolean hasXRefs) {
    this.hasModifiedXRefs = hasXRefs;
  }

  /**
   * Are there any xrefs that have been modified ?
   *
   * @return True if any has been.
   */
  public boolean hasModifiedXRefs() {
    return this.hasModifiedXRefs;
  }

  /**
   * Removes an xref from this fragment.
   *
   * @param xref The xref to remove.
   */
  public void removeXRef(XRef xref) {
    this.xrefs.remove(xref);
  }

  /**
   * @return The list of xrefs associated to this fragment.
   */
  public List<XRef> getXRefs() {
    return this.xrefs;
  }

  /**
   * @return The fragment name of this section
   */
  public String getFragment() {
    return this.fragment;
  }

  /**
   * @return The content of this object as a string object.
   */
  @Override
  public String toString() {
    // Returns an empty string until getContents or getComparisonContents has computed the buffers.
    return this.contents == null ? "" : this.contents.toString();
  }

  /**
   * For text/plain content converts some escaped characters such as '&amp;lt;' to their
   * original value '&lt;'
   *
   * @param xml The xml coming from the ObvaVik document.
   */
  private void unescapeXML(StringBuffer xml) {
    // Only text/plain content is unescaped; other content types leave the buffer untouched.
    if (xml != null && "text/plain".equals(this.contentType)) {
      int max = xml.length();
      // The loop bound is shrunk by the characters each replacement removes, so scanning stops at
      // the buffer's new end. The scan resumes after the replaced character, so "&amp;lt;" becomes
      // "&lt;" in one pass, not "<".
      for (int i = 0; i < max; i++) {
        char c = xml.charAt(i);

        if (c == '&') {
          // Length checks come first so substring never reads past the end, e.g. a trailing "&am"
          // is left as it is.
          if (xml.length() >= i + 5 && "&amp;".equals(xml.substring(i, i + 5))) {
            xml.replace(i, i + 5, "&");
            max -= 4;
          } else if (xml.length() >= i + 4 && "&lt;".equals(xml.substring(i, i + 4))) {
            xml.replace(i, i + 4, "<");
            max -= 3;
          } else if (xml.length() >= i + 4 && "&gt;".equals(xml.substring(i, i + 4))) {
            xml.replace(i, i + 4, ">");
            max -= 3;
          }
        }
      }
    }
  }

  /**
   * Stores the content of note which may be attached to a fragment.
   */
  @Immutable
  protected final static class Note {

    /**
     * The title of this note.
     */
    private final String _title;
    /**
     * The body of this note.
     */
    private final String _content;
    /**
     * The labels attached to this note
     */
    private final String _labels;

    /**
     * Cached hash code, computed on first call to hashCode().
     */
    private int hash = 0;

    /**
     * Constructor for a note object.
     * @param title The title of this note.
     * @param content The body of this note.
     * @param labels The labels of this note.
     */
    public Note(String title, String content, String labels) {
      this._title = title;
      this._content = content;
      this._labels = labels;
    }

    /** @return The title of this note **/
    public String title() {return this._title;}
    /** @return The content of this note **/
    public String content() {return this._content;}
    /** @return The labels of this note **/
    public String labels() {return this._labels;}

    @Override
    public int hashCode() {
      // A computed hash of zero is indistinguishable from "not cached" and is recomputed each
      // call, which is harmless because the fields never change.
      if (this.hash == 0) {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this._content == null ? 0 : this._content.hashCode());
        result = prime * result + (this._labels == null ? 0 : this._labels.hashCode());
        result = prime * result + (this._title == null ? 0 : this._title.hashCode());
        this.hash = result;
      }
      return this.hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Note n = (Note) obj;
      // Null fields are equal only to null, matching the null handling in hashCode.
      if (this._title != null) {
        if (this._title.equals(n._title) == false)
          return false;
      } else if (n._title != null)
        return false;
      if (this._content != null) {
        if (this._content.equals(n._content) == false)
          return false;
      } else if (n._content != null)
        return false;
      if (this._labels != null) {
        if (this._labels.equals(n._labels) == false)
          return false;
      } else if (n._labels != null)
        return false;
      return true;
    }
  }
}
