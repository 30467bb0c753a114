package com.obvavik;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread checks at intervals to see if notifications
 * emails need to get sent out.
 */
public class NotificationThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationThread.class);

  /** Hour and minute to send daily notifications (24 hour clock) */
  public static int [] notifyDailyTime = { 23, 59 };

  /** Next time notifications are to be sent */
  public static Calendar nextNotify = null;

  /**
   * This starts the new send notifications thread.
   * This thread will loop until interrupted.
   */
  @Override
  public void run() {

    // Load the time to run daily notifications
    String ndt[] = RuleUtils.delimitedToArray(GlobalSettings.getString("notifyDailyTime", "23:59"), ":");
    notifyDailyTime[0] = Integer.parseInt(ndt[0]);
    notifyDailyTime[1] = Integer.parseInt(ndt[1]);

    // Determine next time to notify
    Calendar current = new GregorianCalendar();
    nextNotify = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                    current.get(Calendar.DAY_OF_MONTH), notifyDailyTime[0], notifyDailyTime[1]);
    if (current.after(nextNotify)) nextNotify.add(Calendar.DAY_OF_MONTH, 1);

    LOGGER.info("Notification Thread Started");
    boolean look_for_more = true;
    while (look_for_more) {
      // Check if it is time to send email notification
      if (current.after(nextNotify)) {
        // bump to tomorrow
        Calendar lastNotify = (Calendar)nextNotify.clone();
        lastNotify.add(Calendar.DAY_OF_MONTH, -1);
        Calendar lastWeeklyNotify = (Calendar)nextNotify.clone();
        lastWeeklyNotify.add(Calendar.DAY_OF_MONTH, -7);
        nextNotify.add(Calendar.DAY_OF_MONTH, 1);
        // Collection of groups and members
        Collection<String> grpnc;
        Iterator<String> grpni = null;

        // Load all groups in a separate transaction
        Database db = null;
        try {
          db = Database.open();
        } catch (OpenDatabaseException ex) {
          // stop processing if failed to open the database
          LOGGER.error("Unable to open database", ex);
          return;
        }
        Transaction tr = new Transaction(db);
        try {
          tr.begin();
          Collection<Group> grpc = DatabaseQuery.getAllNonArchivedGroupsCol(db);
          grpnc = new ArrayList<>();
          for (Group grp : grpc) {
            // Skip admin and public groups
            if (!"admin".equals(grp.getName()) && !"public".equals(grp.getName())) {
              grpnc.add(grp.getName());
            }
          }
          grpni = grpnc.iterator();
          tr.commit();
        } catch (StartTransactionException ex) {
          LOGGER.error("Unable to start transaction", ex);
        } catch (DatabaseException ex) {
          LOGGER.error("Database error", ex);
          tr.abort();
        } finally {
          db.close();
          db = null;
        }

        // Process each group, notifying the necessary members
        while (grpni != null && grpni.hasNext() && look_for_more) {
          String grp_name = grpni.next();
          // Load the database
          try {
            db = Database.open();
          } catch (OpenDatabaseException ex) {
            // stop processing if failed to open the database
            LOGGER.error("Unable to open database", ex);
            return;
          }
          try {
            tr = new Transaction(db);
            tr.begin();

            // Load the group and notification rule
            Group grp = DatabaseQuery.getGroupByName(db, grp_name);

            // Group exists
            if (grp != null) {

              // Daily Notifications
              Collection<Member> mems = DatabaseQuery.getMembersByGroupIdNotification(db, grp.getId(), "Daily");
              if (mems != null && !mems.isEmpty()) {
                Collection<XLink> xls = DatabaseQuery.getCommentsByGroupIdDateAfter(db,
                        grp.getId(), lastNotify.getTime());

                // send out the emails
                if (xls != null && !xls.isEmpty()) {
                  Emails.sendCommentDigest(db, grp, "daily", xls, mems);
                }
              }

              // Weekly Notifications
              if (isWeeklyNotificationDay(current)) {
                mems = DatabaseQuery.getMembersByGroupIdNotification(db, grp.getId(), "Weekly");
                if (mems != null && !mems.isEmpty()) {
                  Collection<XLink> xls = DatabaseQuery.getCommentsByGroupIdDateAfter(db,
                          grp.getId(), lastWeeklyNotify.getTime());
                  // send out the emails
                  if (xls != null && !xls.isEmpty()) {
                    Emails.sendCommentDigest(db, grp, "weekly", xls, mems);
                  }
                }
              }
            }

            // Commit database changes
            tr.commit();
          } catch (StartTransactionException ex) {
            LOGGER.error("Unable to start transaction", ex);
          } catch (EmailException ex) {
            tr.abort();
            LOGGER.error("Unable to send email", ex);
          } catch (Exception ex) {
            tr.abort();
            LOGGER.error("Unexpected error", ex);
          } finally {
            db.close();
            db = null;
          }

          // Check for interruption
          if (Thread.interrupted()) {
            look_for_more = false;
          }
        }
        // Stop right away if interrupted
        if (!look_for_more) break;
      }

      // sleep for a minute
      try {
        Thread.sleep(60000L);
      } catch (InterruptedException ex) {
        // Shutting down
        break;
      }
      current = new GregorianCalendar();
    }
    // Finished looking for work
    LOGGER.info("Notification Thread Stopped");
  }

  /**
   * @return Whether or not today is a weekly notification day (according to
   * the global settings).
   */
  private static boolean isWeeklyNotificationDay(Calendar current) {
    String day_name = GlobalSettings.getString("notifyWeeklyDay", "sunday");
    LocalDateTime ldt = LocalDateTime.ofInstant(current.toInstant(), ZoneId.systemDefault());
    DayOfWeek day = DayOfWeek.from(ldt);
    return day_name.equalsIgnoreCase(day.toString());
  }


}
