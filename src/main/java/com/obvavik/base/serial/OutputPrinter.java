package com.obvavik.base.serial;

/**
 * Writes objects, collections and fields, so that the same calls give XML or JSON.
 *
 * <p>In XML an object or a collection is an element named after it, and a field is an attribute
 * of the current element (an element of its own when the current element already has content). In
 * JSON an object is a JSON object and a collection an array, kept under their names in the
 * enclosing object; the items of an array keep no names. Errors writing are thrown as
 * {@link java.io.UncheckedIOException}.
 */
public interface OutputPrinter {

  /** How a field is written in XML (JSON writes every field as a name and value). */
  enum FieldOption {

    /** In XML, a child element holding the value as text. */
    XML_ELEMENT,

    /** In XML, the value is text of the current element. */
    XML_TEXT,

    /** In XML, the value is XML copied as it is into the current element. */
    XML_COPY,

    /** Only in JSON, left out of XML. */
    JSON_ONLY
  }

  /** How a collection is written. */
  enum CollectionOption {

    /** The collection is an array in JSON only: in XML its items go straight into the parent. */
    JSON_ONLY
  }

  /** How an object is written. */
  enum ObjectOption {

    /** In XML, an element with no child elements: its fields are attributes. */
    XML_EMPTY
  }

  /**
   * Starts an object.
   *
   * @param name The name of the object (the element name in XML).
   */
  void startObject(String name);

  /**
   * Starts an object.
   *
   * @param name   The name of the object.
   * @param option How to write it.
   */
  void startObject(String name, ObjectOption option);

  /**
   * Ends the object last started.
   */
  void endObject();

  /**
   * Starts a collection.
   *
   * @param name The name of the collection.
   */
  void startCollection(String name);

  /**
   * Starts a collection.
   *
   * @param name   The name of the collection.
   * @param option How to write it.
   */
  void startCollection(String name, CollectionOption option);

  /**
   * Ends the collection last started.
   */
  void endCollection();

  /**
   * Writes a text field; in XML a <code>null</code> value is left out.
   *
   * @param name  The name of the field.
   * @param value The value.
   */
  void field(String name, String value);

  /**
   * Writes a text field; in XML a <code>null</code> value is left out.
   *
   * @param name   The name of the field.
   * @param value  The value.
   * @param option How to write it.
   */
  void field(String name, String value, FieldOption option);

  /**
   * Writes a number field.
   *
   * @param name  The name of the field.
   * @param value The value.
   */
  void field(String name, long value);

  /**
   * Writes a number field.
   *
   * @param name   The name of the field.
   * @param value  The value.
   * @param option How to write it.
   */
  void field(String name, long value, FieldOption option);

  /**
   * Writes a number field.
   *
   * @param name  The name of the field.
   * @param value The value.
   */
  void field(String name, double value);

  /**
   * Writes a boolean field.
   *
   * @param name  The name of the field.
   * @param value The value.
   */
  void field(String name, boolean value);

  /**
   * Writes a boolean field.
   *
   * @param name   The name of the field.
   * @param value  The value.
   * @param option How to write it.
   */
  void field(String name, boolean value, FieldOption option);

  /**
   * Writes a list of texts: an array in JSON, the values separated by commas in XML.
   *
   * @param name   The name of the field.
   * @param values The values.
   */
  void field(String name, String[] values);

  /**
   * Writes a text field only if the value is not <code>null</code>.
   *
   * @param name  The name of the field.
   * @param value The value.
   */
  void optionalField(String name, String value);

  /**
   * Flushes what was written to the underlying writer.
   */
  void flush();

  /**
   * Ends the objects and collections still open that this printer started, then flushes.
   */
  void close();

}
