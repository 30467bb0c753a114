package com.obvavik.comment;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that merely sends a reminder email update of the tasks due.
 *
 */
public class ReminderThread implements Runnable {
  
	/** Our log file debug facility */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReminderThread.class);

  /** Maximum number of comments to fetch from DB (per loop) */
 	private static final int MAX_PAGE_SIZE = 2000;

  /** The time to email reminder (hour and minute) */
  private static int[] reminderTime = {4, 0};
  /** Maximum number of emails to send */
  private static int reminderMaxEmails = 2000;

  /**
   * Shared static state; holds the next Monday run time once run() has computed it, and stays null
   * until then.
   */
  public static Calendar nextNotify = null;

  /**
   * Daemon that ensures reminders are sent at the correct statuses and time interval
   */
	@Override
	public void run() {
		// Expects "HH:mm"; a value without a colon part fails below and the thread exits before
		// ever scheduling anything.
		String time = GlobalSettings.getString("reminderTime", "04:00");
		// Ensure it can be parsed
		String[] timeParts = RuleUtils.delimitedToArray(time, ":");
		try {
			reminderTime[0] = Integer.parseInt(timeParts[0]);
			reminderTime[1] = Integer.parseInt(timeParts[1]);
		} catch (NumberFormatException ex) {
		  LOGGER.error("Global property reminderTime is invalid: {}", time, ex);
      return;
    }
		
		Calendar current = new GregorianCalendar();
		// Starts from today at the configured hour and minute, then rolls forward day by day until
		// it is a Monday not already past. Example: if run() starts on Monday at 05:00 with a
		// 04:00 setting, the first send is the following Monday at 04:00.
		nextNotify = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), reminderTime[0], reminderTime[1]);
		while (current.after(nextNotify) || nextNotify.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
		  nextNotify.add(Calendar.DATE, 1);
		}
		
		// Split on commas only, so spaces around names are kept as part of each status.
		List<String> statuses = Arrays.asList(GlobalSettings.getString("reminderStatuses", "Open").split(","));
		// Ensure it can be parsed
		String maxEmails = GlobalSettings.getString("reminderMaxEmails", "2000");
		try {
			reminderMaxEmails = Integer.parseInt(maxEmails);
		} catch (NumberFormatException ex) {
			LOGGER.error("Global property reminderMaxEmails is invalid: {}", maxEmails, ex);
			return;
		}
		LOGGER.info("Reminder Thread Started");
		boolean stopped = false;
		while (true) {
			// Only fires once the scheduled time has passed; the date is moved on by seven days
			// before any work, so a failed run is not retried until the next week.
			if (current.after(nextNotify)) {
				// Incremement nextNotify
				nextNotify.add(Calendar.DATE, 7);
				Database db = null;
				try {
					db = Database.open();
				} catch (OpenDatabaseException ex) {
					// if problem, ignore whole request
					LOGGER.error("Unable to open database", ex);
					db = null;
					// Returning ends the thread entirely, so no later reminders are sent until it
					// is started again.
					return; // need to restart then
				}
				Transaction transaction = new Transaction(db);
				try {
					transaction.begin();
					
				  // Construct the sending list

					// Object to contain the tasks for each member (to get all the tasks together)
					Map<Long, List<Emails.ReminderTask>> memberTasks = new HashMap<Long, List<Emails.ReminderTask>>();
					
					// Calculate the max and min due dates
					Calendar dueAfter = new GregorianCalendar();
					// HOUR is the 12-hour field, so in the afternoon this gives 12:00 rather than
					// midnight; milliseconds are also left as they are.
					dueAfter.set(Calendar.HOUR, 0);
					dueAfter.set(Calendar.MINUTE, 0);
					dueAfter.set(Calendar.SECOND, 0);
					Calendar dueBefore = (Calendar) dueAfter.clone();
					// The window runs from one year before today up to 31 days ahead, so overdue
					// tasks are included.
					dueAfter.add(Calendar.YEAR, -1);
					dueBefore.add(Calendar.DATE, 31);

					int page = 1;
					boolean limit = false;
					while (true) {
						// Query the tasks
						List<XLink> xlinks = DatabaseQuery.getTasksByDuedateStatus(db, page, MAX_PAGE_SIZE, dueAfter.getTime(), dueBefore.getTime(), statuses, true);

						// Check each of the tasks (in the paged loop)
						for (XLink xl : xlinks) {
							Member mem = xl.getAssignedTo();
							// Only email members
							if (mem == null || !MemberRule.hasEmail(mem))
								continue;

							// See if any emails have already been sent
							List<Emails.ReminderTask> tasks = memberTasks.get(mem.getId());
							// At most 27 tasks are collected per member: the check only skips once
							// 26 are already in the list.
							if (tasks == null) {
								tasks = new ArrayList<Emails.ReminderTask>();
							} else if (tasks.size() > 25) { // Limit number of tasks
							  continue;
      				}
							
							// Determine which group to show the email for (if any)
							// Note: an email should only be sent if there is a group
							// configured to send them, in which case only use the group
							// that sends the emails
							Collection<Group> groups = XLinkRule.getGroups(xl);
							// Loaded once for every task, so members with many tasks repeat this
							// lookup.
							UserDetails userDetails = new UserDetailsManager().get(db, mem.getId(), false);
							groups = MemberRule.removeNonMemberGroups(groups, userDetails.flags());
							// Determine which group sends emails for this location
							Group reminderGroup = null;
							for (Group group : groups) {
								try {
									// Check if the group has the property to send emails
									Properties groupProps = GroupProperties.get(db, group);
									// The first group, in the order given, that has reminders on
									// and where the member does not have notifications turned off
									// is used; later groups are never checked.
									if ("true".equals(groupProps.get("reminderNotification"))) {
										// Check if the member is configured to receive the emails
										Membership membership = MemberForGroupRule.getMembership(group, mem, true, false, db);
										if (membership == null || membership.getNotification() == Notification.NONE) 
											continue;
										// Stop at the first group that would send the task alert
										reminderGroup = group;
										break;
									}
								} catch (Exception ex) {
									// A failing group is logged and skipped, so the member may
									// still be reached through another group.
									LOGGER.error("Unable to load details for group: {}, member: {}", group.getName(), mem.getId(), ex);
								}
							}
							// Add it to the email sending list
							if (reminderGroup != null) {
							  // Only add task if there hasn't been too many emails
							  if (!tasks.isEmpty() || memberTasks.size() < reminderMaxEmails) {
  							  // Members already in the map can always get more tasks;
  							  // reminderMaxEmails only limits how many distinct members are added.
  							  tasks.add(new Emails.ReminderTask(xl.getId(), reminderGroup.getId()));
  							  memberTasks.put(mem.getId(), tasks);
  							} else {
  							  LOGGER.error("Reminders exceed limit, consider increasing reminderMaxEmails global property");
  							  limit = true;
  							  // Break instantly, no matter what
  							  break;
              }
            }
							
							// Check if we've been interrupted
							if (Thread.interrupted()) {
								stopped = true;
								break;
							}
						}
						
						// If maxed out - get more the next time
						// If stopped set then break out of loop
						if (xlinks.size() > MAX_PAGE_SIZE && !limit && !stopped) {
							page++;
							// Each page is committed so no transaction stays open across pages.
							transaction.commitAndStart();
						} else {
							transaction.commitAndStart();
							break;
						}
					}

					
					// Check if we've been interrupted
					if (Thread.interrupted()) {
						stopped = true;
					}
					if (stopped)
						break; // exit outer loop
					
					// Get the top level usergroup name template
					String template = GlobalSettings.getGlobalTemplate();
					// Null when no global template is set or the group does not exist; the digest
					// is still sent with a null project.
					Group project = template == null ? null : DatabaseQuery.getGroupByName(db, template);

					// Send the emails now
					// Send the emails here
					for (Map.Entry<Long, List<Emails.ReminderTask>> mt : memberTasks.entrySet()) {
						Member member = DatabaseQuery.getMemberById(db, mt.getKey());
						if (member != null) {
							// Send the reminder email (does checking on every step)
							try {
								Emails.sendReminderDigest(db, project, mt.getValue(), member);
							} catch (Exception ex) {
								// Just log the error, so we can try to continue on to the other emails
							  LOGGER.error("Unable to send reminder for member: {}", member.getId(), ex);
							}
						}
						// Commit changes
						transaction.commitAndStart();
						
						// Check if we've been interrupted
						if (Thread.interrupted()) {
							stopped = true;
							break;
						}
					}
					
					transaction.commit();
					
				} catch (StartTransactionException ex) {
					LOGGER.error("Unable to start transaction", ex);
				} catch (DatabaseException ex) {
					LOGGER.error("Database error", ex);
					// Rollback transitions
					transaction.abort();
				} finally {
					// Runs on every path, including a failed transaction start.
					db.close();
					db = null;
				}
			}
			
			if (stopped)
				// Exit the loop
				break;
			try {
				// Checks once a minute, so sending can start up to a minute after the scheduled
				// time.
				Thread.sleep(1000 * 60); // wait 1 min before checking again
			} catch (InterruptedException ex) {
				// Exit the loop
				break;
			}
			current = new GregorianCalendar();
		}
		LOGGER.info("Notification Thread Stopped");
	}
  
}
