package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * The details a member gives for a group: up to {@value #NUMBER_OF_FIELDS} fields, numbered from 1,
 * whose meaning the group's configuration gives.
 */
public class MemberGroupDetails extends DBObject {

  /** How many fields there are. */
  public static final int NUMBER_OF_FIELDS = 15;

  private Long id;
  /**
   * field1 to field15 match indexes 1 to 15; adding a field means a new field, an arm in both
   * switches and a larger NUMBER_OF_FIELDS.
   */
  private String field1;
  private String field2;
  private String field3;
  private String field4;
  private String field5;
  private String field6;
  private String field7;
  private String field8;
  private String field9;
  private String field10;
  private String field11;
  private String field12;
  private String field13;
  private String field14;
  private String field15;

  /**
   * @param db the database
   * @return new details, not yet stored
   * @throws CreateFailedException if they cannot be made
   */
  public static MemberGroupDetails create(Database db) throws CreateFailedException {
    return create(db, MemberGroupDetails.class);
  }

  @Override
  public MemberGroupDetails insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a MemberGroupDetails without a cast.
    return (MemberGroupDetails) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @param index the number of the field, from 1 to {@value #NUMBER_OF_FIELDS}
   * @return the value of the field, <code>null</code> if not set
   * @throws IndexOutOfBoundsException if there is no such field
   */
  public String getField(int index) {
    // Indexes start at 1, so 0 and 16 both throw instead of returning null; a null result always
    // means a field that exists but is not set.
    return switch (index) {
      case 1 -> this.field1;
      case 2 -> this.field2;
      case 3 -> this.field3;
      case 4 -> this.field4;
      case 5 -> this.field5;
      case 6 -> this.field6;
      case 7 -> this.field7;
      case 8 -> this.field8;
      case 9 -> this.field9;
      case 10 -> this.field10;
      case 11 -> this.field11;
      case 12 -> this.field12;
      case 13 -> this.field13;
      case 14 -> this.field14;
      case 15 -> this.field15;
      // The message carries the bad index, for example "No member details field 16".
      default -> throw new IndexOutOfBoundsException("No member details field "+index);
    };
  }

  /**
   * @param index the number of the field, from 1 to {@value #NUMBER_OF_FIELDS}
   * @param value the value of the field
   * @throws IndexOutOfBoundsException if there is no such field
   */
  public void setField(int index, String value) {
    // A null value clears the field.
    switch (index) {
      case 1 -> this.field1 = value;
      case 2 -> this.field2 = value;
      case 3 -> this.field3 = value;
      case 4 -> this.field4 = value;
      case 5 -> this.field5 = value;
      case 6 -> this.field6 = value;
      case 7 -> this.field7 = value;
      case 8 -> this.field8 = value;
      case 9 -> this.field9 = value;
      case 10 -> this.field10 = value;
      case 11 -> this.field11 = value;
      case 12 -> this.field12 = value;
      case 13 -> this.field13 = value;
      case 14 -> this.field14 = value;
      case 15 -> this.field15 = value;
      default -> throw new IndexOutOfBoundsException("No member details field "+index);
    }
  }
}
