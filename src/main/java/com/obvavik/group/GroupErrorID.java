/*
 * Group and project error codes, each pairing a number in the 0x2000 range with a default message,
 * both fixed at declaration and read back through the ErrorID accessors.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * Error IDs relating to groups and projects (0x2000 range).
 */
@PublicAPI
public enum GroupErrorID implements ErrorID {

  /**
   * The numbers run in order from 0x2001 (8193) to 0x200E (8206), one per constant, each 0x2000
   * plus the constant's ordinal plus one.
   */
  INVALID_GROUP_PARAMETER(0x2001, "The group is missing or does not exist."),
  ILLEGAL_GROUPNAME(0x2002, "The group name is not valid."),
  GROUPNAME_EXISTS(0x2003, "A group with this name already exists."),
  FOLDER_EXISTS(0x2004, "A document folder with this name already exists."),
  CONFIG_FOLDER_EXISTS(0x2005, "A configuration folder with this name already exists."),
  GROUP_TO_PROJECT(0x2006, "A group cannot become a project."),
  PROJECT_MISSING(0x2007, "The parent project is missing."),
  GROUP_ARCHIVED(0x2008, "The group is archived."),
  INVALID_GROUP_SETTING_PARAMETER(0x2009, "A group setting is not valid."),
  INVALID_SUBGROUP_PARAMETER(0x200A, "The subgroup is missing or does not exist."),
  SUBGROUP_ALREADY_EXISTS(0x200B, "The group is already a subgroup of this group."),
  INVALID_ROLE_PARAMETER(0x200C, "The role is not valid."),
  INVALID_NOTIFICATION_PARAMETER(0x200D, "The notification is not valid."),
  FAILED_DELETE_GROUPURI(0x200E, "Unable to delete the group folder.")
  ;

  /** The number of the error. */
  private final int id;

  /** The default message. */
  private final String message;

  GroupErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  /**
   * Returns the declared number, not the ordinal: GROUP_ARCHIVED gives 0x2008 though its ordinal
   * is 7.
   */
  @Override
  public int id() {
    return this.id;
  }

  /**
   * Returns the default text given at declaration, the same for every use of the constant.
   */
  @Override
  public String message() {
    return this.message;
  }

}
