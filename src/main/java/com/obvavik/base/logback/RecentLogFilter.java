package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;
import com.obvavik.ws.ChannelId;
import com.obvavik.ws.ChannelManager;
import com.obvavik.ws.LogEvent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Marker;

/**
 * A logback filter for the general log: it drops the events that {@link XLogLayout#ignoreEvent}
 * ignores and keeps the last warnings and errors (as levelled by {@link XLogLayout#adjustLevel})
 * in memory, as XML, for {@link RecentLogs}; each of them is also posted on the recent logs
 * web socket channel.
 */
public final class RecentLogFilter extends Filter<ILoggingEvent> {

  /** The number of events kept. */
  private static final int MAX = 100;

  /**
   * Shared by every instance of this filter and guarded by its own monitor. It holds at most MAX
   * XML strings, with the oldest at the head.
   */
  private static final Deque<String> RECENT = new ArrayDeque<>();

  private final XLogLayout layout = new XLogLayout();

  @Override
  public FilterReply decide(ILoggingEvent event) {
    String message = event.getFormattedMessage();
    // A denied event is dropped here, so no appender after this filter writes it.
    if (XLogLayout.ignoreEvent(message)) return FilterReply.DENY;
    Marker marker = event.getMarker();
    // Silent events go on to the other filters but are never kept or posted here.
    if (marker != null && marker.contains("silent")) return FilterReply.NEUTRAL;
    // The level is adjusted by message, so a warning that adjustLevel lowers to INFO is neither
    // kept nor posted.
    Level level = Level.toLevel(XLogLayout.adjustLevel(event.getLevel().toString(), message));
    if (level.isGreaterOrEqual(Level.WARN)) {
      String xml = this.layout.doLayout(event);
      synchronized (RECENT) {
        // The oldest event is removed before the add, so the size never goes past MAX. The 101st
        // warning pushes out the first.
        if (RECENT.size() >= MAX) RECENT.removeFirst();
        RECENT.addLast(xml);
      }
      IThrowableProxy proxy = event.getThrowableProxy();
      // Posted outside the lock, so a slow channel never holds up recent() or clearAll().
      ChannelManager.get().post(ChannelId.RECENT_LOGS, new LogEvent(
          ISO8601.format(event.getTimeStamp(), ISO8601.DATETIME), level.toString(), event.getLoggerName(),
          message, event.getTimeStamp(), proxy != null ? ThrowableProxyUtil.asString(proxy) : null));
    }
    return FilterReply.NEUTRAL;
  }

  /**
   * @return The events kept, oldest first, as XML.
   */
  static List<String> recent() {
    synchronized (RECENT) {
      return new ArrayList<>(RECENT);
    }
  }

  /**
   * Forgets the events kept.
   */
  public static void clearAll() {
    synchronized (RECENT) {
      RECENT.clear();
    }
  }

}
