/*
 * Lists every session held by SessionTracker as a collection of session objects, written as JSON
 * or XML, for system administrators only. The permission check is the same for every request, and
 * process walks the tracked sessions once, writing each session's username, start time and
 * timeout.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.utils.SessionTracker;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;

/**
 * Generates a summary of active sessions.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListActiveSessions implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The request is ignored, so every call needs the same system-administrator check.
    return new AdminSystemCheck();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // get sessions
    Collection<SessionTracker.TrackedSession> sessions = SessionTracker.getTrackedSessions();
    // write output
    UniversalPrinter out = res.getUniversalWriter();
    // The collection is opened before the loop and closed after it, so an empty tracker still
    // yields an empty sessions element.
    out.startCollection("sessions");
    for (final SessionTracker.TrackedSession session : sessions) {
      out.startObject("session");
      out.field("username", session.username());
      // convert the epoch milliseconds to a local date time in the system time zone
      LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(session.since()), ZoneId.systemDefault());
      // toString gives ISO-8601 form with no zone or offset, so readers must assume the server's
      // default zone.
      out.field("since", date.toString());
      // The timeout is written as the tracker returns it, with no unit conversion.
      out.field("timeout", session.timeout());
      out.endObject();
    }
    out.endCollection();
  }

}
