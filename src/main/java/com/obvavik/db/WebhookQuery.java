package com.obvavik.db;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Queries on the webhooks, which are kept in the WEBHOOK table (SQL).
 */
public final class WebhookQuery {

  private WebhookQuery() {
  }

  /**
   * @param db       the database
   * @param clientId the id of an OAuth client
   * @return the ids of the webhooks of that client
   * @throws QueryFailedException if the query fails
   */
  public static List<Long> listWebhooksByClientID(Database db, Long clientId) throws QueryFailedException {
    // This is native SQL, so table and column names must match the schema, not the field names.
    Query<?> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
        "SELECT WebhookID FROM WEBHOOK WHERE ClientID = ? ORDER BY WebhookID");
    try {
      List<Long> ids = new ArrayList<>();
      // Going through Number accepts whatever numeric type the driver returns for the id column.
      for (Object id : q.setParameters(clientId).executeList()) ids.add(((Number) id).longValue());
      return ids;
    } catch (JDOException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }
}
