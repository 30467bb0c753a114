package com.obvavik.db;

import javax.jdo.JDOException;

/**
 * A transaction on a database: begin, then commit or abort.
 *
 * <p>Aborting is safe at any time: it rolls back only a transaction still active, so callers
 * abort in a finally block after committing.
 */
public final class Transaction {

  private final javax.jdo.Transaction tx;

  /**
   * @param db the database the transaction works on
   */
  public Transaction(Database db) {
    // The persistence manager has a single current transaction, so every Transaction made on the
    // same database shares it.
    this.tx = db.getPersistenceManager().currentTransaction();
  }

  /**
   * Starts the transaction, unless it is already active.
   *
   * @throws StartTransactionException if it cannot start
   */
  public void begin() throws StartTransactionException {
    try {
      // Skipping begin when the transaction is already active lets begin be called twice without a
      // JDO error.
      if (!this.tx.isActive()) this.tx.begin();
    } catch (JDOException ex) {
      throw new StartTransactionException("Unable to start transaction: "+ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction if it is active; on failure it is rolled back.
   *
   * @throws CommitTransactionException if the commit fails
   */
  public void commit() throws CommitTransactionException {
    try {
      if (this.tx.isActive()) this.tx.commit();
    } catch (JDOException ex) {
      // Rolled back before throwing, so a failed commit never leaves the transaction active.
      abort();
      throw new CommitTransactionException("Unable to commit transaction: "+ex.getMessage(), ex);
    }
  }

  /**
   * Commits the work done so far and starts a new transaction.
   *
   * @throws CommitTransactionException if the commit fails
   * @throws StartTransactionException if the new transaction cannot start
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    // If the commit throws, begin is not reached and the transaction stays rolled back.
    commit();
    begin();
  }

  /**
   * Rolls back the transaction if it is still active.
   */
  public void abort() {
    try {
      // Rolling back only an active transaction makes abort after a successful commit a no-op.
      if (this.tx.isActive()) this.tx.rollback();
    } catch (JDOException ex) {
      // Nothing more can be done: the persistence manager discards the work on close
    }
  }
}
