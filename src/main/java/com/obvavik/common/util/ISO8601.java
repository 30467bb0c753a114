package com.obvavik.common.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * ISO 8601 formats of dates, in the default time zone of this machine.
 */
public enum ISO8601 {

  /** Date and time to the second with the zone offset, for example "2020-01-31T10:30:00+11:00". */
  DATETIME,

  /** Calendar date, for example "2020-01-31". */
  CALENDAR_DATE;

  /**
   * @param time Milliseconds since the epoch.
   * @return The time in this format.
   */
  public String format(long time) {
    // The offset is the local one at that instant, so times either side of a daylight saving
    // change carry different offsets.
    OffsetDateTime t = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toOffsetDateTime();
    // Fractions of a second are dropped, so 10:30:00.999 is written as 10:30:00.
    return this == DATETIME
        ? t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        : t.toLocalDate().toString();
  }

  /**
   * Parses text written in this format; a date starts at midnight. A date and time may have
   * fractions of seconds and must have an offset ("Z" or "+hh:mm").
   *
   * @param text The text to parse.
   * @return The date.
   * @throws ParseException If the text is null or not in this format.
   */
  public Date parse(String text) throws ParseException {
    if (text == null) throw new ParseException("No date", 0);
    try {
      // DATETIME requires an offset; text without one fails here.
      Instant i = this == DATETIME
          ? OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
          : LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant();
      return Date.from(i);
    } catch (DateTimeException ex) {
      throw new ParseException("Not an ISO 8601 " + name().toLowerCase().replace('_', ' ') + ": " + text, 0);
    }
  }

  /**
   * @param time Milliseconds since the epoch.
   * @param format The format.
   * @return The time in that format.
   */
  public static String format(long time, ISO8601 format) {
    return format.format(time);
  }

  /**
   * @return The current date and time as {@link #DATETIME}.
   */
  public static String now() {
    return DATETIME.format(System.currentTimeMillis());
  }

  /**
   * @return Today's date as {@link #CALENDAR_DATE}.
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

  /**
   * Parses a date, or a date and time with or without an offset (without one it is local time):
   * "2020-01-31", "2020-01-31T10:30:00", "2020-01-31T10:30:00.5Z", "2020-01-31T10:30+11:00".
   *
   * @param text The text to parse.
   * @return The date.
   * @throws ParseException If the text is null or in none of these forms.
   */
  public static Date parseAuto(String text) throws ParseException {
    if (text == null) throw new ParseException("No date", 0);
    // Text without a 'T' can only be a date.
    if (text.indexOf('T') < 0) return CALENDAR_DATE.parse(text);
    try {
      return DATETIME.parse(text);
    } catch (ParseException ex) {
      try {
        // Without an offset the time is taken in the default zone.
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
      } catch (DateTimeException ex2) {
        // When neither form parses, the error of the offset form is thrown.
        throw ex;
      }
    }
  }

}
