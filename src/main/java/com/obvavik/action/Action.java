package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.publish.Publisher;

/**
 * This class must be implemented for every type of action.
 *
 * @param <T> the type of object for this action.
 */
public interface Action<T extends DBObject> {

  /**
   * Returns the permission check for this action combining both user and draft checks.
   *
   * @param t the object to be checked.
   *
   * @return the permission check.
   */
  public PermissionCheck permissionCheck(T t);

  /**
   * Initialise the thread to be run for this action.
   *
   * <p>Method is only called once before processing all the objects to add
   *    and then run. May throw an ActionException to terminate processing.
   *
   * @param parent the parent ActionProcessor
   * @param db     the database
   * @param tr     the transaction for the current generator request
   *
   * @return the process thread to be run (or null if not run).
   */
  public ProcessThread initThread(ActionProcessor<T> parent, Database db, Transaction tr) throws ActionException;

  /**
   * Initialise the publisher for this action.
   *
   * <p>Method is only called once before processing all the objects to add
   *    and then run.
   *
   * @param parent the parent ActionProcessor
   * @param db     the database
   * @param tr     the transaction for the current generator request
   *
   *  @return a publisher in case the action needs to return some data (or null).
   */
  public Publisher initPublisher(ActionProcessor<T> parent, Database db, Transaction tr) throws ActionException;

  /**
   * When true, initThread() is called and not initPublisher().
   *
   * @return true if you want initThread() to be called.
   */
  public boolean isProcess();

  /**
   * Add the object that must be processed.
   * <p>
   * This is called many times before processing run() is called.
   *
   * @param t the object to add.
   */
  public void addObject(T t, Database db) throws ActionException;

}
