package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * Dates written by {@link ISO8601} are read back by the generators that take date parameters.
 */
public final class ISO8601Test {

  @Test
  public void formatsParseBackToTheSameTime() throws ParseException {
    long time = 1_700_000_000_000L;
    String datetime = ISO8601.DATETIME.format(time);
    assertTrue(datetime.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)"), datetime);
    assertEquals(time, ISO8601.DATETIME.parse(datetime).getTime());
    assertEquals(time, ISO8601.parseAuto(datetime).getTime());
    assertEquals(datetime, ISO8601.format(time, ISO8601.DATETIME));

    String date = ISO8601.CALENDAR_DATE.format(time);
    assertEquals(date, datetime.substring(0, 10));
    assertEquals(date, ISO8601.CALENDAR_DATE.format(ISO8601.parseAuto(date).getTime()));
    assertEquals(ISO8601.today(), ISO8601.now().substring(0, 10));
  }

  @Test
  public void parseAutoReadsTheFormsTheCallersBuild() throws ParseException {
    assertEquals(0L, ISO8601.parseAuto("1970-01-01T00:00:00Z").getTime());
    assertEquals(-3_600_000L, ISO8601.parseAuto("1970-01-01T00:00:00+01:00").getTime());
    assertEquals(500L, ISO8601.parseAuto("1970-01-01T00:00:00.5Z").getTime());
    assertEquals(ISO8601.parseAuto("2020-01-02T00:00:00").getTime(), ISO8601.parseAuto("2020-01-02").getTime());
    for (String bad : new String[] {null, "", "2020-13-01", "yesterday", "2020-01-02T25:00:00Z"}) {
      assertThrows(ParseException.class, () -> ISO8601.parseAuto(bad), bad);
    }
    assertThrows(ParseException.class, () -> ISO8601.DATETIME.parse("2020-01-02"));
  }

}
