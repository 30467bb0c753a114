package com.obvavik.publish;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

/**
 * All current jobs.
 *
 */
public final class PublishJobs {

  /**
   * Map of ID->current job details.
   */
  private static final Map<String, PublishJobDetails> CURRENT_JOBS = new ConcurrentHashMap<>();

  /**
   * Prevent instanciation.
   */
  private PublishJobs() {
  }

  /**
   * @return <code>true</code> if there are any jobs.
   */
  public static boolean hasJobs() {
    // The map is shared across threads, so this answer may be stale as soon as it is returned.
    return !CURRENT_JOBS.isEmpty();
  }

  /**
   * @param jobid The job ID.
   * @return <code>true</code> if there is a job with the specified id.
   */
  public static boolean hasJob(String jobid) {
    return CURRENT_JOBS.containsKey(jobid);
  }

  /**
   * Remove a job (if present).
   * @param jobid The job ID, may be null.
   */
  public static void removeJob(String jobid) {
    if (jobid == null)
      return;
    // Removing an unknown ID does nothing.
    CURRENT_JOBS.remove(jobid);
  }

  /**
   * @param job A job with new information about its state.
   */
  public static void synchroniseJob(PublishJobDetails job) {
    if (job == null)
      return;
    // Sending a job in with a finished status removes it from the map, so finished jobs never show
    // up in listings.
    if (job.isCompleted())
      CURRENT_JOBS.remove(job.id());
    else CURRENT_JOBS.put(job.id(), job);
  }

  /**
   * @param groupname If not null then only jobs from this group are returned. May be null.
   * @return the current jobs written in XML.
   */
  public static String getCurrentJobsAsXML(@Nullable String groupname) {
    XMLStringWriter jobsxml = new XMLStringWriter(XML.NamespaceAware.No);
    jobsxml.openElement("jobs");
    for (String id: CURRENT_JOBS.keySet()) {
      // The job may have been removed after the keys were read; get can then return null and
      // jd.getGroup() would throw.
      PublishJobDetails jd = CURRENT_JOBS.get(id);
      if (groupname == null || groupname.equals(jd.getGroup())) {
        try {
          // An error in writing is logged and skipped, so the other jobs are still written.
          jd.toXML(jobsxml);
        } catch (IOException ex) {
          LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
        }
      }
    }
    jobsxml.closeElement();
    return jobsxml.toString();
  }

  /**
   * @param groupname If not null then only jobs from this group are printed. May be null.
   * @param out       The printer to write the current jobs to.
   */
  public static void printCurrentJobs(@Nullable String groupname, UniversalPrinter out) {
    out.startCollection("jobs");
    for (String id: CURRENT_JOBS.keySet()) {
      PublishJobDetails jd = CURRENT_JOBS.get(id);
      if (groupname == null || groupname.equals(jd.getGroup())) {
        // Same group filter as getCurrentJobsAsXML. A null group means every job is listed.
        jd.print(out);
      }
    }
    out.endCollection();
  }

  /**
   * @param jobid The job ID.
   * @return the current job as XML, "&lt;job /&gt;" if none, or null if the ID is null.
   */
  public static String getJobAsXML(String jobid) {
    if (jobid== null) return null; // invalid
    PublishJobDetails jd = CURRENT_JOBS.get(jobid);
    // An unknown ID returns an empty element instead of null; only a null ID returns null.
    if (jd == null) return "<job />";
    XMLStringWriter jobasxml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      jd.toXML(jobasxml);
    } catch (IOException ex) {
      LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
    }
    return jobasxml.toString();
  }

  public static PublishJobDetails getJob(String jobid) {
    // Returns null for an unknown ID. A null ID throws, because ConcurrentHashMap does not accept
    // null keys.
    return CURRENT_JOBS.get(jobid);
  }

}
