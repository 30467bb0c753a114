/*
 * Reports database health as JSON or XML. While the start-up thread is still running it returns
 * that thread's progress; otherwise it opens a transaction, looks up the "admin" group and replies
 * with a success message or an HTTP error, then closes the database in every case.
 */
package com.obvavik;

import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Monitoring servlet that checks database connection.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class DBMonitor extends HttpServlet {

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = -4731158832019279092L;

  /**
   * Do a dummy thing on a database.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
    // Until start-up finishes the database may not be ready, so no connection is attempted and the
    // progress report is the whole response.
    if (!Initialize.initThread.isFinished()) {
      out.startObject("monitor");
      Initialize.initThread.print(out);
      out.endObject();
      out.flush();
      return;
    }
    Database db = WebRequest.getDatabase(res);
    // A null database ends the request here without any further output.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {

      tr.begin();
      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      // A missing admin group counts as a failed check and is reported as 502.
      if (grp == null) {
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Group admin not found.");
      } else {
        out.startObject("monitor");
        out.field("message", "Connected to database and accessed a group OK");
        out.endObject();
        out.flush();
      }

      tr.commit();
    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      tr.abort();
      return;
    } catch (Exception ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      tr.abort();
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Try's to connect to the database";
  }

}
