package com.obvavik.publish;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the publish events of the {@link PublishScheduler} when they are due, until interrupted.
 *
 * <p>An event runs as a publish request to the publish engine ({@link Publisher}), as
 * {@link Start} makes it: for the event's project, target and user, with the group of the
 * parameter "group" (the project otherwise), the URI of the parameter "uri" if any, the action type
 * of "type", and the parameters starting with "ps-param-". The job's status is then checked until
 * it ends; its last status becomes the event's.
 */
public final class PublishSchedulerThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishSchedulerThread.class);

  /** How often the events are checked, in milliseconds. */
  private static final long CHECK_DELAY = 30000L;

  /** How often a running job's status is checked, in milliseconds. */
  private static final long STATUS_DELAY = 5000L;

  private final PublishScheduler scheduler;

  PublishSchedulerThread(PublishScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    LOGGER.info("Publish scheduler started");
    // An interrupt during the sleep sets the flag again, so the loop ends without another pass.
    // Due events are checked every 30 seconds.
    while (!Thread.currentThread().isInterrupted()) {
      runDueEvents(System.currentTimeMillis());
      try {
        Thread.sleep(CHECK_DELAY);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    LOGGER.info("Publish scheduler stopped");
  }

  /**
   * Starts the events due at the time, each noted as started then.
   *
   * @param now The time.
   */
  void runDueEvents(long now) {
    for (PublishEvent event : this.scheduler.getDueEvents(now)) {
      // The start time is recorded before publishEvent, so it is set even when the event is
      // skipped because it is still running.
      event.setLastStartedDate(new Date(now));
      publishEvent(event);
    }
  }

  /**
   * Runs an event now, in a thread of its own, unless it is already running.
   *
   * @param event The event.
   */
  public static void publishEvent(PublishEvent event) {
    // The check and the set happen under the event's lock, so two callers cannot both start it.
    // The flag is cleared in the finally below, whatever the job's outcome.
    synchronized (event) {
      if (event.isCurrentlyRunning()) return;
      event.setCurrentlyRunning(true);
    }
    // Each run gets its own platform thread, so a long job does not hold up the check loop.
    Thread.ofPlatform().name("publish-event-" + event.getID()).start(() -> {
      try {
        event.setLastStatus(publish(event));
      } catch (IOException | DatabaseException | RuntimeException ex) {
        LOGGER.error("Publish event {} failed", event.getDescription(), ex);
        event.setLastStatus("error");
      } finally {
        event.setCurrentlyRunning(false);
      }
    });
  }

  /** Sends the event's publish request, then checks the job until it ends; returns its last status. */
  private static String publish(PublishEvent event) throws IOException, DatabaseException {
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    publisher.setProcessID(event.getProcessID());
    publisher.setConfigProjectName(event.getProject());
    publisher.setTarget(event.getTarget());
    publisher.setActionType(event.getParameterValue("type"));
    publisher.setSourceDocumentType(event.getParameterValue("documenttype"));
    publisher.setSourceURlType(event.getParameterValue("urltype"));
    try (Database db = Database.open()) {
      String groupname = event.getParameterValue("group");
      // The project name is used as the group name when there is no "group" parameter.
      Group group = DatabaseQuery.getGroupByName(db, groupname != null ? groupname : event.getProject());
      if (group == null) throw new DatabaseException("No group "+(groupname != null ? groupname : event.getProject()));
      publisher.setGroup(group);
      String uriid = event.getParameterValue("uri");
      // Only values made of digits are looked up. A digit string too long for a long makes
      // Long.valueOf throw, which publishEvent records as status "error".
      URI uri = uriid == null || !uriid.matches("\\d+") ? null : DatabaseQuery.getURIById(db, Long.valueOf(uriid));
      if (uri != null) publisher.setUri(uri, group, db);
      // With no username, or one that is not found, no user details are sent.
      Member member = event.getUsername() == null ? null : DatabaseQuery.getMemberByUsername(db, event.getUsername());
      if (member != null) {
        publisher.setUsername(member.getUsername());
        publisher.setUserID(member.getId().toString());
        publisher.setUserFirstname(member.getFirstName());
        publisher.setUserSurname(member.getSurname());
      }
      publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
      for (String name : event.getParameterNames()) {
        // Only "ps-param-" parameters are passed on; other event parameters are read above or not
        // sent.
        if (name.startsWith("ps-param-")) publisher.setParameter(name, event.getParameterValue(name));
      }
      // Run with the database open: the publisher reads the hosts of the URI and group URI
      publisher.run();
    }
    String status = status(publisher.getPublishMessages(), null);
    while (!ended(status)) {
      try {
        Thread.sleep(STATUS_DELAY);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        // On interrupt the last known status is returned without waiting for the job to end.
        return status;
      }
      // A new CHECK request is sent for each poll. It carries only the process id, which run()
      // sets to "id-" plus the time when the event gave none.
      Publisher check = new Publisher(Publisher.PublisherAction.CHECK);
      check.setProcessID(publisher.getProcessID());
      check.run();
      // A poll that returns no event type keeps the previous status.
      status = status(check.getPublishMessages(), status);
    }
    return status;
  }

  private static String status(Stack<PublishLogMessage> messages, String status) {
    return messages == null || messages.isEmpty() || messages.peek().getEventType() == null ? status : messages.peek().getEventType();
  }

  private static boolean ended(String status) {
    // A null status counts as ended, so a response with no messages stops the polling.
    return status == null || "complete".equals(status) || "fail".equals(status) || "cancel".equals(status) || "error".equals(status);
  }

}
