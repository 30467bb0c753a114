/*
 * Handles a request naming an event ID and an action. It checks the action, finds the event among
 * the scheduler's events, then either runs it now or pauses or resumes it. It answers with the
 * event's updated state as JSON or XML.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

/**
 * Start, pause or continue an event given its ID.
 *
 */
@Requires(parameters = {"action", "eventid"})
@Output(types = {OutputType.JSON, OutputType.XML})
public final class PublishEventAction implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String id =  req.getParameter("eventid");
    String action = req.getParameter("action");
    // Check that the parameter is valid
    if (!"pause".equals(action) && !"continue".equals(action) && !"start".equals(action)) {
      // The action is checked before the lookup, so a bad action with an unknown ID gets a
      // bad-request error rather than not-found.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action '"+action+"', only 'start', 'pause' and 'continue' are supported.");

    } else {
      // Find the event with that ID
      PublishEvent event = null;
      // Linear scan; the first event whose ID matches wins.
      for (PublishEvent ev : PublishScheduler.getInstance().getEvents()) {
        if (id.equals(ev.getID())) {
          event = ev;
          break;
        }
      }
      if (event == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid ID " + id);
      } else {
        // Start now
        if ("start".equals(action)) {
          // Flagged manual before handing off; the event clears this flag itself when it stops
          // running.
          event.setManual(true);
          PublishSchedulerThread.publishEvent(event);
        } else {
          // Pause or continue event
          event.setPaused("pause".equals(action));
        }
        UniversalPrinter out = res.getUniversalWriter();
        // Written after the change, so the reply shows the new paused flag and, on continue, the
        // recomputed next date.
        out.write(event);
        out.flush();
      }
    }
  }
}
