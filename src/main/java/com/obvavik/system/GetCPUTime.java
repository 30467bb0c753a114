package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Measure the time spent on the CPU / user over a small period of time.
 */
public final class GetCPUTime implements Generator, SingleCheck {

  /**
   * By default, we wait 100ms between samples.
   */
  private final static long DEFAULT_SAMPLING_INTERVAL = 100;

  /**
   * This process requires the manage system permission.
   *
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  /**
   * Action entry point
   *
   * @param req The HTTP servlet request
   * @param res The XML writer
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    XMLWriter xml = res.getXMLWriter();

    // The sampling interval is in milliseconds, and 100 is used when none is given.
    long interval = req.getParameter(StandardParameters.interval, DEFAULT_SAMPLING_INTERVAL);
    // Bounds the interval to 1 to 1000 ms, because the request thread sleeps for that long.
    if (interval <= 0 || interval > 1000) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Interval must be between 1 and 1000");
      return;
    }

    // A value of -1 means sample all threads together instead of a single one.
    long threadId = req.getParameter(StandardParameters.thread, -1L);

    process(interval, threadId, xml);
    xml.flush();
  }

  /**
   * Action entry point
   *
   * @param xml The XML writer
   */
  public void process(long interval, long threadId, XMLWriter xml) throws IOException {
    try {
      ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      Sample start, end;
      if (threadId == -1) {
        // The current thread is left out because it only sleeps while the sample is taken.
        final long current = Thread.currentThread().getId();
        start = global(bean, current);
        Thread.sleep(interval);
        end = global(bean, current);
      } else {
        start = single(bean, threadId);
        Thread.sleep(interval);
        end = single(bean, threadId);
      }

      // elapsed time in nanoseconds
      long time = end.time() - start.time();
        // time in user mode
      long user = end.user() - start.user();
        /* total CPU time across all measured threads */
      long cpu = end.cpu() - start.cpu();
      xml.openElement("sample");
        xml.attribute("interval", Long.toString(interval));
        // Each value is a percentage of elapsed wall time. For example, 50 ms of CPU time over 100
        // ms gives 50. Across many threads the result can go above 100.
        xml.attribute("cpu"    , Long.toString((cpu*100)/time));
        xml.attribute("user"   , Long.toString((user*100)/time));
        // System time is CPU time minus user time.
        xml.attribute("system" , Long.toString(((cpu-user)*100)/time));
      xml.closeElement();

    } catch (InterruptedException ex) {
    }
  }

  /**
   * @return The summed CPU and user times of all threads except the current one
   */
  private Sample global(ThreadMXBean bean, long current) {
    long cpu = 0, user = 0;
    // Threads that report -1, for example because they have ended or CPU timing is disabled, are
    // skipped, so a thread that ends during the sample can lower the totals.
    for (long id : bean.getAllThreadIds()) {
      if (id != current) {
        final long c = bean.getThreadCpuTime(id);
        final long u = bean.getThreadUserTime(id);
        if (c != -1 && u != -1) {
          cpu += c;
          user += u;
        }
      }
    }
    return new Sample(cpu, user);
  }

  private Sample single(ThreadMXBean bean, long id) {
    long cpu = bean.getThreadCpuTime(id);
    long user = bean.getThreadUserTime(id);
    if (cpu == -1 || user == -1)
      return new Sample(0, 0);
    else
      return new Sample(cpu, user);
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private static class Sample {
    /* time of sample */
    private final long _time = System.nanoTime();
    /* Time on CPU (kernel and user modes) */
    private final long _cpu;
    /* Time in User mode, does not include time in kernel mode */
    private final long _user;

    public Sample(long cpu, long user) {
      this._cpu = cpu;
      this._user = user;
    }

    public long cpu() {
      return this._cpu;
    }
    public long user() {
      return this._user;
    }
    public long time() {
      return this._time;
    }
  }

}
