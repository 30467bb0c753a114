// Small replacement of an outside library (psml toc), written from its callers.
package org.obvavik.psml.toc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tree of the documents of a publication: the root document and, under each document, the
 * documents its xrefs include, in order.
 */
public final class PublicationTree {

  private final Node root;

  /** The ids of all the documents in the tree. */
  private final Set<Long> ids = new HashSet<>();

  /**
   * @param root The node of the root document, with the nodes under it.
   */
  public PublicationTree(Node root) {
    this.root = root;
    collect(root);
  }

  private void collect(Node node) {
    this.ids.add(node.id);
    for (Node child : node.children) collect(child);
  }

  /**
   * @return The node of the root document.
   */
  public Node root() {
    return this.root;
  }

  /**
   * @param uriid The id of a document (URI).
   * @return <code>true</code> if the document is the root or anywhere under it.
   */
  public boolean containsTree(long uriid) {
    return this.ids.contains(uriid);
  }

  /**
   * A document in the tree.
   */
  public static final class Node {

    private final long id;

    private final String title;

    private final Node parent;

    private final List<Node> children = new ArrayList<>();

    /**
     * @param id    The id of the document (URI).
     * @param title Its title.
     */
    public Node(long id, String title) {
      this(id, title, null);
    }

    private Node(long id, String title, Node parent) {
      this.id = id;
      this.title = title;
      this.parent = parent;
    }

    /**
     * Adds a document included by this one, after those added before.
     *
     * @param id    The id of the document (URI).
     * @param title Its title.
     * @return The node of the document added.
     *
     * @throws XRefLoopException If the document is this one or one that includes it.
     */
    public Node add(long id, String title) {
      for (Node n = this; n != null; n = n.parent) {
        if (n.id == id) throw new XRefLoopException("Document "+id+" includes itself through document "+this.id);
      }
      Node child = new Node(id, title, this);
      this.children.add(child);
      return child;
    }

    /** @return The id of the document (URI). */
    public long id() {
      return this.id;
    }

    /** @return The title of the document. */
    public String title() {
      return this.title;
    }

    /** @return The documents included by this one, in order. */
    public List<Node> children() {
      return Collections.unmodifiableList(this.children);
    }
  }

}
