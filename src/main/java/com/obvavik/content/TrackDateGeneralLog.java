/*
 * Looks up one moment in the general log for system administrators. The moment comes either from a
 * single ISO 8601 datetime parameter, or from separate date and time parameters joined with the
 * server's default time-zone offset for that date. The resulting instant is given to a new
 * GeneralLogTracker, whose XML is written to the response. Any unparseable input becomes a
 * bad-request error.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.GeneralLogTracker;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Searches and returns an XML representation of the log files.
 *
 */
public final class TrackDateGeneralLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String datetime = req.getParameter(StandardParameters.datetime);

    try {
      Date date;
      // The separate date and time parameters are used only when no datetime parameter is given.
      if (datetime == null) {
        String dateParam = req.getParameter(StandardParameters.date);
        String timeParam = req.getParameter(StandardParameters.time);
        // Get default timezone offset of given date
        int offsetInMillis = TimeZone.getDefault().getOffset(ISO8601.CALENDAR_DATE.parse(dateParam).getTime());
        // ISO format it
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        // The time is padded to eight characters from "00:00:00" and the signed offset is
        // appended. For example, time "14:30" has length 5, so ":00" is added. An offset of
        // -12600000 ms gives hours 3 and minutes 30, so the string ends "T14:30:00-03:30".
        date = ISO8601.parseAuto(dateParam+"T"+timeParam+"00:00:00".substring(Math.min(timeParam.length(), 8)) + (offsetInMillis >= 0 ? "+" : "-") + offset);
      } else
        date = ISO8601.parseAuto(datetime);

      // A new tracker is made per request, given the resolved instant, and built before its XML is
      // written.
      GeneralLogTracker tracker = new GeneralLogTracker();
      tracker.setDate(date);
      tracker.build();

      XMLWriter xml = res.getXMLWriter();
      tracker.toXML(xml);

    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid ISO8601 date");
    } catch (NumberFormatException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid page number");
    }
  }
}
