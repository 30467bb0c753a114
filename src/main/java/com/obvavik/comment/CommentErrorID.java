package com.obvavik.comment;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * Error IDs relating to comments, tasks and discussions (0x4000 range).
 */
@PublicAPI
public enum CommentErrorID implements ErrorID {

  /**
   * Ids run on from 0x4001 within the 0x4000 range, so a new error takes the next free number,
   * 0x400A.
   */
  COMMENT_NOT_FOUND(0x4001, "Comment not found."),
  NOT_A_COMMENT(0x4002, "The XLink is not a comment."),
  COMMENT_NOT_ARCHIVED(0x4003, "The comment is not archived."),
  DISCUSSION_NOT_FOUND(0x4004, "Discussion not found."),
  TASK_NOT_FOUND(0x4005, "Task not found."),
  GROUP_INVALID(0x4006, "The group is missing, unknown or not accessible."),
  MEMBER_INVALID(0x4007, "The member is not valid."),
  DATE_INVALID(0x4008, "The date is not valid."),
  CONTEXT_AMBIGUOUS(0x4009, "The context of the comments is ambiguous.")
  ;

  /** The number of the error. */
  private final int id;

  /** The default message. */
  private final String message;

  CommentErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

}
