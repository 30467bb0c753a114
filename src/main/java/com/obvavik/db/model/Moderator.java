package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * The moderation settings of a group's moderator (held by the moderator's membership).
 */
public class Moderator extends DBObject {

  private Long id;
  /**
   * Being an int it is never null; a new settings object starts at 0, that is with no limit.
   */
  private int quota;
  /**
   * Nothing in this class resets this count or checks it against the quota.
   */
  private int quotaReceived;

  /**
   * @param db the database
   * @return new moderator settings, not yet stored
   * @throws CreateFailedException if they cannot be made
   */
  public static Moderator create(Database db) throws CreateFailedException {
    return create(db, Moderator.class);
  }

  @Override
  public Moderator insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a Moderator without a cast.
    return (Moderator) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return how many messages the moderator takes, 0 for no limit */
  public int getQuota() {
    return this.quota;
  }

  /** @param quota how many messages the moderator takes, 0 for no limit */
  public void setQuota(int quota) {
    this.quota = quota;
  }

  /** @return how many messages the moderator has received */
  public int getQuotaReceived() {
    return this.quotaReceived;
  }

  /** @param quotaReceived how many messages the moderator has received */
  public void setQuotaReceived(int quotaReceived) {
    this.quotaReceived = quotaReceived;
  }
}
