package com.obvavik.db;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * A connection to the ObvaVik database: a JDO persistence manager.
 *
 * <p>The persistence manager factory is built on first use from the JDO settings and the
 * database settings (driver, URL, login). While an error is set (during initialisation or
 * after it failed), no database can be opened.
 */
public final class Database implements AutoCloseable {

  /** The factory, built from the settings when first needed. */
  private static PersistenceManagerFactory factory;

  /** The error that keeps the database closed, if any. */
  private static volatile String error;

  /** The databases open now. */
  private static final Set<Database> OPEN = ConcurrentHashMap.newKeySet();

  private final PersistenceManager pm;

  private Database(PersistenceManager pm) {
    this.pm = pm;
  }

  /**
   * Opens a database.
   *
   * @return a new open database, to close after use
   * @throws OpenDatabaseException if the database is unavailable or cannot be reached
   */
  public static Database open() throws OpenDatabaseException {
    // The volatile field is read once, so an enable between the test and the throw cannot pass a
    // null message.
    String message = error;
    if (message != null) throw new OpenDatabaseException(message);
    try {
      // The factory is built here on first use. A JDOException from building it or from getting a
      // manager becomes an OpenDatabaseException.
      Database db = new Database(factory().getPersistenceManager());
      // Registered so that closeAll can reach it. close removes it again.
      OPEN.add(db);
      return db;
    } catch (JDOException ex) {
      throw new OpenDatabaseException("Unable to open database: "+ex.getMessage(), ex);
    }
  }

  /**
   * @return the JDO persistence manager of this database
   */
  public PersistenceManager getPersistenceManager() {
    return this.pm;
  }

  /**
   * Closes this database, rolling back any transaction left active.
   */
  @Override
  public void close() {
    // Removed first, so the set drops it even if closing the manager throws. A second close stops
    // at the isClosed check.
    OPEN.remove(this);
    if (this.pm.isClosed()) return;
    // Rolled back before closing, so no transaction is left half done.
    if (this.pm.currentTransaction().isActive()) this.pm.currentTransaction().rollback();
    this.pm.close();
  }

  /**
   * Closes every open database and the factory; the next open builds a new one.
   */
  public static synchronized void closeAll() {
    // The concurrent key set allows close to remove entries during this loop without a
    // ConcurrentModificationException.
    for (Database db : OPEN) {
      try {
        db.close();
      } catch (JDOException ex) {
        // A database whose close failed is still dropped from the set.
        OPEN.remove(db);
      }
    }
    if (factory != null) factory.close();
    factory = null;
  }

  /**
   * Drops the current configuration, so that the next open reads the settings again.
   */
  public static synchronized void reloadConfig() {
    // Unlike closeAll, the open databases are not closed here.
    if (factory != null) factory.close();
    factory = null;
  }

  /**
   * Sets the error that keeps the database closed, or <code>null</code> to open it again.
   *
   * @param message the error reported to anyone opening the database
   */
  public static void setError(String message) {
    error = message;
  }

  /**
   * Keeps the database closed for the reason given.
   *
   * @param reason the error reported to anyone opening the database
   */
  public static void disable(String reason) {
    setError(reason);
  }

  /**
   * Opens the database for use again.
   */
  public static void enable() {
    setError(null);
  }

  private static synchronized PersistenceManagerFactory factory() {
    if (factory == null) {
      Properties props = new Properties();
      Collection<Object> keys = Settings.keySet(SettingsFile.JDO);
      if (keys != null) {
        for (Object key : keys) props.setProperty(key.toString(), Settings.get(SettingsFile.JDO, key.toString()));
      }
      String url = DatabaseSettings.get("DBURL");
      // An empty URL counts as unconfigured. open reports this exception as an
      // OpenDatabaseException.
      if (url == null || url.isEmpty()) throw new JDOFatalUserException("The database is not configured");
      // PostgreSQL folds unquoted names to lower case
      if ("PostgreSQL".equals(DatabaseSettings.get("DatabaseType"))) props.putIfAbsent("datanucleus.identifier.case", "LowerCase");
      String[][] connection = {{"ConnectionDriverName", DatabaseSettings.get("DBDriver")},
          {"ConnectionURL", DatabaseSettings.get("DBURL")}, {"ConnectionUserName", DatabaseSettings.get("LoginName")},
          {"ConnectionPassword", DatabaseSettings.getPassword()}};
      for (String[] c : connection) {
        // Unset values are skipped, so the same key from the JDO settings file keeps its value.
        if (c[1] != null) props.setProperty("javax.jdo.option."+c[0], c[1]);
      }
      // putIfAbsent lets the JDO settings name another factory class.
      props.putIfAbsent("javax.jdo.PersistenceManagerFactoryClass", "org.datanucleus.api.jdo.JDOPersistenceManagerFactory");
      factory = JDOHelper.getPersistenceManagerFactory(props);
    }
    return factory;
  }
}
