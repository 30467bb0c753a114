package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * The content of an xlink: text (for example the body of a comment) or binary data, with its
 * media type.
 */
public class Content extends DBObject {

  private Long id;
  private XLink xlink;
  private String type;
  private String data;
  /**
   * Text goes in data and bytes in binaryData, and neither setter clears the other.
   */
  private byte[] binaryData;

  /**
   * @param db the database the content will be inserted in
   * @return a new content, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static Content create(Database db) throws CreateFailedException {
    return create(db, Content.class);
  }

  @Override
  public Content insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a Content without a cast.
    return (Content) super.insert(db);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the xlink this content belongs to */
  public XLink getXLink() { return this.xlink; }

  /**
   * Package-private, so code outside the model package cannot point a content at another xlink.
   */
  void setXLink(XLink xl) { this.xlink = xl; }

  /** @return the media type */
  public String getType() { return this.type; }

  /** @param type the media type */
  public void setType(String type) { this.type = type; }

  /** @return the text data */
  public String getData() { return this.data; }

  /** @param data the text data */
  public void setData(String data) { this.data = data; }

  /** @return the binary data */
  public byte[] getBinaryData() { return this.binaryData; }

  /** @param data the binary data */
  public void setBinaryData(byte[] data) { this.binaryData = data; }
}
