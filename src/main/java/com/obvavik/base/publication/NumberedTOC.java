package com.obvavik.base.publication;

import java.util.Date;
import java.util.Map;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * The table of contents of a publication: its tree of documents, each numbered by its place.
 */
public final class NumberedTOC {

  private final PublicationTree tree;

  /** The numbers of the documents, by URI id. */
  private final Map<Long, String> numbers;

  /** The group the xrefs of the tree were read in. */
  private final Long groupId;

  /** The publication type. */
  private final String type;

  /** Whether the TOC is of the current content (not of a release). */
  private final boolean current;

  /** When the TOC was made. */
  private final Date date;

  /** Whether draft content was included. */
  private final boolean drafts;

  /**
   * @param tree      The tree of the documents of the publication.
   * @param numbering The numbering applied to the documents of the tree.
   * @param groupId   The id of the group the xrefs of the tree were read in.
   * @param type      The publication type.
   * @param current   Whether the TOC is of the current content, not of a release.
   * @param date      When the TOC was made.
   * @param drafts    Whether draft content was included.
   */
  public NumberedTOC(PublicationTree tree, FragmentNumbering numbering, Long groupId, String type, boolean current,
      Date date, boolean drafts) {
    this.tree = tree;
    // The numbers are worked out once, here, and are not redone by this class if the tree changes.
    this.numbers = numbering.number(tree);
    this.groupId = groupId;
    this.type = type;
    this.current = current;
    this.date = date;
    this.drafts = drafts;
  }

  /**
   * @return The tree of the documents of the publication.
   */
  public PublicationTree getPublicationTree() {
    return this.tree;
  }

  /**
   * @param uriid The id of a document of the publication.
   * @return Its number ("1", "1.2"...), <code>null</code> for the root or a document not in the tree.
   */
  public String getNumber(long uriid) {
    // The id is boxed to a Long key; an id the numbering left out gives null.
    return this.numbers.get(uriid);
  }

  @Override
  public String toString() {
    // Shown as "TOC of book publication in group 12 (release) with drafts made ...", the two parts
    // in brackets only when they apply.
    return "TOC of "+this.type+" publication in group "+this.groupId+(this.current ? "" : " (release)")
        +(this.drafts ? " with drafts" : "")+" made "+this.date;
  }

}
