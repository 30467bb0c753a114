package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;

import java.io.IOException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * An object containing part of the content of a fragment data. This can either contain a string
 * directly or a link to a piece of xref data.
 *
 */
public final class ContentPart {

  /**
   * String data including XML markup.
   */
  private final String stringContent;

    /**
   * String data including XML markup for comparison.
   */
  private final String stringComparisonContent;

  /**
   * Link to a piece of linked content.
   */
  private final XRef xrefContent;

  /**
   * Constructor for a string based content part.
   *
   * @param content The content for this part.
   * @param comparison The content for this part used for comparison.
   */
  public ContentPart(String content, String comparison) {
    this.stringContent = content;
    this.stringComparisonContent = comparison;
    this.xrefContent = null;
  }

  /**
   * Constructor for a xref base content part.
   *
   * @param xref The xref for this part.
   */
  public ContentPart(XRef xref) {
    this.stringContent = null;
    this.stringComparisonContent = null;
    this.xrefContent = xref;
  }

  /**
   * Returns the xref for this content part.
   *
   * @return The xref.
   */
  public XRef getXRef() {
    return this.xrefContent;
  }

  /**
   * Does this content part has an xref ?
   *
   * @return True if it does otherwise false.
   */
  public boolean hasXRef() {
    return this.xrefContent != null;
  }

  /**
   * Returns the string representation of this part content that was normalised for comparison.
   *
   * @return The string comparison for this object.
   */
  public String toComparisonString() {
    // Uses the stored comparison text when present; otherwise the part is assumed to be xref
    // based, so a string part built with a null comparison would fail here.
    if (this.stringComparisonContent != null)
      return this.stringComparisonContent;
    else {
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        // The writer is in memory, so an IOException is not expected and is rethrown unchecked.
        this.xrefContent.xRefToPSMLForComparison(xsw);
      } catch (IOException ex) {
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
  }

  /**
   * Returns the string representation of this part content.
   *
   * @return The string content of this object.
   */
  @Override
  public String toString() {
    // String content wins over the xref; a part with neither yields an empty string.
    if (this.stringContent != null)
      return this.stringContent;
    else if (this.xrefContent != null) {
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        // Unlike the comparison form, this writes the full PSML of the xref for output.
        this.xrefContent.xRefToPSML(xsw, null, true, true);
      } catch (IOException ex) {
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
    return "";
  }

}
