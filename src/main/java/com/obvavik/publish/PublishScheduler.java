package com.obvavik.publish;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The publish events scheduled for the projects, which its {@link PublishSchedulerThread} runs when
 * they are due.
 *
 * <p>The events of a project are in the file <code>config/template/[project]/publish-schedule.xml</code>
 * of WEB-INF, as <code>event</code> elements with the attributes <code>description</code>,
 * <code>target</code> and <code>start</code> (ISO 8601), and optionally <code>end</code>,
 * <code>repeat</code> (a number of <code>unit</code>: days, hours or minutes), <code>days</code>
 * (such as "mon,tue"), <code>username</code> and <code>paused</code>; each <code>param</code> child
 * (<code>name</code>, <code>value</code>) is a parameter of the publish request.
 */
public final class PublishScheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduler.class);

  /** The file of a project's events in its template folder. */
  static final String FILE = "publish-schedule.xml";

  private static final PublishScheduler INSTANCE = new PublishScheduler();

  /**
   * Iteration works on a snapshot, so a reload during getDueEvents cannot throw
   * ConcurrentModificationException.
   */
  private final List<PublishEvent> events = new CopyOnWriteArrayList<>();

  private final PublishSchedulerThread thread = new PublishSchedulerThread(this);

  /** When the events were loaded: an event whose time had passed by then is not run. */
  private volatile long loaded = System.currentTimeMillis();

  private PublishScheduler() {
  }

  /**
   * @return The scheduler.
   */
  public static PublishScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * @return The events scheduled.
   */
  public Collection<PublishEvent> getEvents() {
    return Collections.unmodifiableList(this.events);
  }

  /**
   * @return The thread that runs the events when due, to start once.
   */
  public PublishSchedulerThread getThread() {
    return this.thread;
  }

  /**
   * Replaces the events by those in the files of the projects.
   *
   * @param webinf The WEB-INF folder of the web application.
   */
  public static void reloadAllEvents(File webinf) {
    List<PublishEvent> events = new ArrayList<>();
    // If the folder is missing, listFiles returns null; no events are loaded, and the current
    // events are still cleared.
    File[] projects = new File(webinf, "config/template").listFiles(File::isDirectory);
    if (projects != null) {
      for (File project : projects) {
        File file = new File(project, FILE);
        if (file.isFile()) load(project.getName(), file, events);
      }
    }
    // The load time is set before the new events are added, so an event whose time passed before
    // the reload is not run.
    INSTANCE.loaded = System.currentTimeMillis();
    INSTANCE.events.clear();
    INSTANCE.events.addAll(events);
    LOGGER.info("Loaded {} publish events", events.size());
  }

  private static void load(String project, File file, List<PublishEvent> events) {
    NodeList list;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      list = factory.newDocumentBuilder().parse(file).getElementsByTagName("event");
    } catch (Exception ex) {
      // An unreadable file skips only this project; other projects still load.
      LOGGER.error("Unable to read publish events of project {}", project, ex);
      return;
    }
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      try {
        events.add(event(project, e));
      } catch (ParseException | IllegalArgumentException | IllegalStateException ex) {
        // A bad event is skipped and the others are kept. A bad date gives ParseException, a bad
        // repeat number or unit gives IllegalArgumentException, and missing required fields give
        // IllegalStateException. The event is numbered from 1.
        LOGGER.error("Invalid publish event {} of project {}: {}", i + 1, project, ex.getMessage());
      }
    }
  }

  private static PublishEvent event(String project, Element e) throws ParseException {
    PublishEvent event = new PublishEvent(project);
    event.setDescription(attribute(e, "description"));
    event.setTarget(attribute(e, "target"));
    event.setUsername(attribute(e, "username"));
    event.setDaysOfWeek(attribute(e, "days"));
    String start = attribute(e, "start");
    // Without a start, completeInitialisation rejects the event.
    if (start != null) event.setStartDate(ISO8601.parseAuto(start));
    String end = attribute(e, "end");
    if (end != null) event.setEndDate(ISO8601.parseAuto(end));
    String repeat = attribute(e, "repeat");
    if (repeat != null) {
      String unit = attribute(e, "unit");
      // The unit defaults to hours and is case-insensitive, so "minutes" gives MINUTES.
      event.setRepeat(Integer.parseInt(repeat), PublishEvent.Repeat.valueOf((unit == null ? "hours" : unit).toUpperCase(Locale.ROOT)));
    }
    NodeList params = e.getElementsByTagName("param");
    for (int i = 0; i < params.getLength(); i++) {
      Element p = (Element) params.item(i);
      // Params nested at any depth are included. A missing name or value gives an empty string, as
      // DOM getAttribute does.
      event.addParameter(p.getAttribute("name"), p.getAttribute("value"));
    }
    // This must come after every setter, because it freezes them.
    event.completeInitialisation();
    // Only pausing: continuing an event moves its next date on
    if ("true".equals(attribute(e, "paused"))) event.setPaused(true);
    return event;
  }

  private static String attribute(Element e, String name) {
    // Tells an absent attribute apart from an empty one.
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  /**
   * @param now The time.
   * @return The events due at that time: not paused, running or finished, whose next date has come
   *         since the events were loaded.
   */
  List<PublishEvent> getDueEvents(long now) {
    List<PublishEvent> due = new ArrayList<>();
    for (PublishEvent event : this.events) {
      Date next = event.getNextDate();
      // With events loaded at 12:00, an event due at 11:55 is never picked, even if now is later.
      if (!event.isPaused() && !event.isCurrentlyRunning() && !event.isExpired() && next != null
          && next.getTime() <= now && next.getTime() >= this.loaded) due.add(event);
    }
    return due;
  }

}
