// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.xml;

/**
 * A token of XML: the start or end of an element, an attribute or a piece of text. Tokens are
 * equal when all their parts are.
 *
 * @param type         What it is.
 * @param namespaceURI The namespace of the element or attribute ("" for none or for text).
 * @param name         The local name of the element or attribute ("" for text).
 * @param value        The value of the attribute or the text ("" for elements).
 */
public record XMLToken(Type type, String namespaceURI, String name, String value) {

  /** The kinds of token. */
  public enum Type {
    /** The start of an element; its attributes follow it. */
    START_ELEMENT,
    /** The end of an element. */
    END_ELEMENT,
    /** An attribute of the element started before. */
    ATTRIBUTE,
    /** Text. */
    TEXT
  }

  /**
   * @param text The text.
   * @return A text token.
   */
  public static XMLToken text(String text) {
    return new XMLToken(Type.TEXT, "", "", text);
  }

  /**
   * @return Whether this is text of white space only.
   */
  public boolean isWhitespace() {
    return this.type == Type.TEXT && this.value.isBlank();
  }

}
