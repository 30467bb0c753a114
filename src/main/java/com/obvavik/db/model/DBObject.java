package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;

import javax.jdo.JDOException;

/**
 * Base of the objects stored in the database through JDO.
 *
 * <p>Objects are made with <code>create(db)</code>, filled in, then stored with {@link #insert(Database)};
 * changes to stored objects are saved when the transaction commits.
 */
public abstract class DBObject {

  /**
   * @return the id of this object, <code>null</code> until it is stored
   */
  public abstract Long getId();

  /**
   * Makes a new object, not yet stored.
   *
   * @param db   the database
   * @param type the class of the object
   * @param <T>  the type of the object
   * @return the new object
   * @throws CreateFailedException if the object cannot be made
   */
  static <T extends DBObject> T create(Database db, Class<T> type) throws CreateFailedException {
    try {
      // Every JDO failure is wrapped, so callers handle only CreateFailedException. Subclasses
      // expose a typed create(db) over this method.
      return db.getPersistenceManager().newInstance(type);
    } catch (JDOException ex) {
      throw new CreateFailedException("Unable to create "+type.getSimpleName()+": "+ex.getMessage(), ex);
    }
  }

  /**
   * Stores this object in the database.
   *
   * @param db the database
   * @return the stored object
   * @throws InsertFailedException if it cannot be stored
   */
  public DBObject insert(Database db) throws InsertFailedException {
    try {
      // Callers should keep the returned object, which subclasses cast to their own type, rather
      // than assume it is this one.
      return db.getPersistenceManager().makePersistent(this);
    } catch (JDOException ex) {
      throw new InsertFailedException("Unable to insert "+getClass().getSimpleName()+": "+ex.getMessage(), ex);
    }
  }

  /**
   * Deletes this object from the database.
   *
   * @param db the database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    try {
      db.getPersistenceManager().deletePersistent(this);
    } catch (JDOException ex) {
      // The id in the message is null for an object that was never stored.
      throw new DeleteFailedException("Unable to delete "+getClass().getSimpleName()+" "+getId()+": "+ex.getMessage(), ex);
    }
  }
}
