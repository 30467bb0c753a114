package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An event scheduled to happen at a particular time, possibly repeated
 * according to its rules of repetition.
 */
public final class PublishEvent implements XMLWritable, UniversallyPrintable {

  /**
   * One hour in ms.
   */
  private static final long HOUR = 3600000L;

  /**
   * The project this event belongs to
   */
  private final String _project;

  /**
   * How often the event should be run.
   */
  public enum Repeat {

    /**
     * Repeat by days
     */
    DAYS(86400000L),

    /**
     * Repeat by hours
     */
    HOURS(3600000L),

    /**
     * Repeat by minutes
     */
    MINUTES(60000L);

    /**
     * @param x The number of units.
     * @return The delay in ms.
     */
    public long toDelayMs(int x) {
      // Repeat delay in milliseconds; with x = 5 and MINUTES this gives 5 * 60000 = 300000 ms. A
      // negative or zero x gives a non-positive delay.
      return this._factor * x;
    }

    /**
     * The factor to multiply the delay by, eg 60 * 1000 ms for minutes.
     */
    private final long _factor;

    /**
     * @param factor The number of ms in one unit.
     */
    Repeat(long factor) {
      this._factor = factor;
    }
  }

  /**
   * User provided description of event, eg "index2.xml - every 5 minutes".
   */
  private String _description = null;

  // Scheduling.

  /**
   * How frequently the event is repeated.
   */
  private Repeat _repeatType = Repeat.HOURS;

  /**
   * How long before event is repeated - expressed in the unit specified by _repeatType.
   */
  private int _repeatDelay = 0;

  /**
   * Optionally restrict to execution to particular days of the week - list of 3 character
   * lowercase day abbreviations. If null then no restrictions apply.
   */
  private String _daysOfWeek = null;

  /**
   * When the event began - used to calculate whether the repeat delay has expired.
   */
  private Date _startDate = null;

  /**
   * When the event ends - no more will be triggered after this date.
   */
  private Date _endDate = null;

  /**
   * The next time this event will fire, either null because it won't fire again, or eg
   * in 5 minutes after last started date.
   */
  private Date _nextDate = null;

  /**
   * When the event last ran.
   */
  private Date _lastStartedDate = null;

  /**
   * What is published.
   */
  private String _target = null;

  /**
   * Username to run under - optional.
   */
  private String _username = null;

  /**
   * Whether the event is paused - if so it won't fire; if the state changes from paused
   * to active further logic is used to calculate whether it should fire or wait.
   */
  private boolean _paused = false;

  /**
   * Whether the event is currently running.
   */
  private boolean _currentlyRunning = false;

  /**
   * Record of process ID assigned while currently running.
   */
  private String _processID = null;

  /**
   * Unique ID of this event.
   */
  private String _eventID = null;

  /**
   * The last known execution status (may be null for old files).
   */
  private String _lastStatus = null;

  /**
   * Whether the event is manual or not, will be reset once event completed..
   */
  private boolean _manual = false;

  /**
   * Any number of simple parameters for the publish thread, stored as copes
   * of query parameters.
   */
  private final Map<String, String> parameters = new ConcurrentHashMap<>();

  /**
   * @param project The Project this event belongs to.
   */
  public PublishEvent(String project) {
    this._project = project;
    // Event ID is a lowercase MD5 hash of the nanosecond clock, so two events made in the same
    // process get distinct IDs unless the clock value repeats.
    this._eventID = MD5.hash("id-"+System.nanoTime()).toLowerCase();
  }

  // Modifiers: can not be modified after a process ID is assigned.
  // ==============================================================

  /**
   * @param desc Describes the event.
   */
  public void setDescription(String desc) {
    // Configuration setters ignore calls once a process ID exists, so the event is frozen after
    // completeInitialisation.
    if (this._processID != null) return;
    this._description = desc;
  }

  /**
   * @param delay  How often the event is to be repeated.
   * @param repeat The units of time to wait between occurences of eg every 4 hours.
   */
  public void setRepeat(int delay, Repeat repeat) {
    // A delay of zero or less means the event fires once at the start date and never repeats; see
    // computeNextDate.
    if (this._processID != null) return;
    this._repeatDelay = delay;
    this._repeatType = repeat;
  }

  /**
   * @param days Which days of the week the event is to repeat - only applies if the event is
   *             repeated daily or more often.
   */
  public void setDaysOfWeek(String days) {
    if (this._processID != null) return;
    this._daysOfWeek = days;
  }

  /**
   * @param target The target of this publish job (target name) - optional.
   */
  public void setTarget(String target) {
    if (this._processID != null) return;
    this._target = target;
  }

  /**
   * @param username The username of the publish job - optional.
   */
  public void setUsername(String username) {
    if (this._processID != null) return;
    this._username = username;
  }

  /**
   * @param startDate
   */
  public void setStartDate(Date startDate) {
    if (this._processID != null) return;
    this._startDate = startDate;
  }

  /**
   * @param end Date
   */
  public void setEndDate(Date end) {
    if (this._processID != null) return;
    this._endDate = end;
  }

  /**
   * @param lastStatus
   */
  public void setLastStatus(String lastStatus) {
    // Status is not frozen by the process ID, because it is updated after each run.
    this._lastStatus = lastStatus;
  }

  /**
   * @param param Parameter name
   * @param value Parameter value, expects data in parameter format, eg if there is a boolean
   *              parameter then it would be noted as simply its name if true, no parameter
   *              if false.
   */
  public void addParameter(String param, String value) {
    // Parameters are frozen along with the other settings once a process ID is assigned. The map
    // is a ConcurrentHashMap, so a null name or value throws NullPointerException.
    if (this._processID != null) return;
    parameters.put(param, value);
  }

  // Accessors
  // =========

  /**
   * @return the value of <code>processID</code>.
   */
  public String getProcessID() {
    return this._processID;
  }

  /**
   * @return The project id.
   */
  public String getProject() {
    return _project;
  }

  /**
   * @return the value of <code>_lastStatus</code>.
   */
  public String getLastStatus() {
    return this._lastStatus;
  }

  /**
   * @return The parameter names, eg can be
   * passed to HttpServletRequest to add parameters to it.
   */
  public Collection<String> getParameterNames() {
    // This is a live view of the map's keys, not a snapshot, so later additions show up in it.
    return this.parameters.keySet();
  }

  /**
   * @param param A parameter name (not null).
   * @return The parameter's value (may be null).
   */
  public String getParameterValue(String param) {
    return this.parameters.get(param);
  }

  public String getID() {
    return _eventID;
  }

  public String getDescription() {
    return _description;
  }

  public String getTarget() {
    return _target;
  }

  public String getUsername() {
    return _username;
  }

  public String getDaysOfWeek() {
    return this._daysOfWeek;
  }

  public Date getStartDate() {
    return this._startDate;
  }

  /**
   * @return <code>true</code> if the end date has passed
   */
  public boolean isExpired() {
    // Expired when the next run would fall on or after the end date. It is false while either date
    // is unset.
    return this._endDate != null && this._nextDate != null && !this._endDate.after(this._nextDate);
  }

  public Date getNextDate() {
    return this._nextDate;
  }

  public Date getEndDate() {
    return this._endDate;
  }

  public Date getLastStartedDate() {
    return this._lastStartedDate;
  }

  public void setPaused(boolean paused) {
    // Resuming recomputes the next date so a run missed while paused is moved forward to the next
    // slot after now.
    this._paused = paused;
    if (!this._paused)
      this.computeNextDate();
  }

  /**
   * @param lastRunDate Date this event was last run, so can work out when it is to be next run.
   */
  public void setLastStartedDate(Date lastRunDate) {
    this._lastStartedDate = lastRunDate;
    // Each new start time moves the next date forward, counted from this time.
    this.computeNextDate();
  }

  /**
   * Work out when the event is next to fire.
   */
  private void computeNextDate() {
    // On the first call the next date starts at the start date. Later calls with no repeat set the
    // end date to the start date, so isExpired becomes true and the event stops.
    if (_nextDate == null)
      _nextDate = _startDate;
    else if (_repeatDelay <= 0) _endDate = _startDate;
    // One-off events keep the next date as it is; the loop below needs a positive repeat, or it
    // would never move past now.
    if (_repeatDelay <= 0) return; // no computation required
    if (_daysOfWeek != null) {
      // At least one known three-letter day must appear, or the loop below could never find an
      // allowed day and would run forever.
      if (!_daysOfWeek.contains("mon") &&
              !_daysOfWeek.contains("tue") &&
              !_daysOfWeek.contains("wed") &&
              !_daysOfWeek.contains("thu") &&
              !_daysOfWeek.contains("fri") &&
              !_daysOfWeek.contains("sat") &&
              !_daysOfWeek.contains("sun"))
        throw new IllegalStateException("Event daysOfWeek is invalid: " + _daysOfWeek);
    }
    final long dayMillis = 24L * 60 * 60 * 1000; // 1 day in ms
    // The product is a long, but the int delay times the factor can still grow very large; for
    // example 3 HOURS is 10800000 ms.
    final long repeatMillis = this._repeatType.toDelayMs(this._repeatDelay);
    int nbtimes = 1;
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    // The daylight-saving state of the last run is the reference point; an offset change between
    // runs is undone below so local clock times stay the same.
    boolean lastInDayLightSaving = TimeZone.getDefault().inDaylightTime(_lastStartedDate);
    String dayOfWeek = "-"; // Day of week for next date
    // Keep stepping forward while the next date is in the past, or while it falls on a day not
    // allowed. The day filter only applies when the repeat is one day or less. The "-" start value
    // forces at least one step when days are restricted.
    while (_nextDate.getTime() < System.currentTimeMillis() ||
            _daysOfWeek != null && repeatMillis <= dayMillis && !_daysOfWeek.contains(dayOfWeek)) {
      // Steps are counted from the last start, not from the previous next date, so rounding and
      // daylight-saving fixes do not add up; step n gives last + n * repeat.
      long delay = nbtimes++ * repeatMillis;
      _nextDate = new Date(_lastStartedDate.getTime() + delay);
      //adjust the time if the daylight savings time has changed
      boolean nextInDayLightSaving = TimeZone.getDefault().inDaylightTime(_nextDate);
      // Leaving daylight saving adds an hour, so a 09:00 run stays at 09:00 local time after the
      // clocks go back.
      if (lastInDayLightSaving && !nextInDayLightSaving) {
        _nextDate = new Date(_nextDate.getTime() + HOUR);
      } else if (!lastInDayLightSaving && nextInDayLightSaving) {
        _nextDate = new Date(_nextDate.getTime() - HOUR);
      }
      // The abbreviation comes from the English locale, so it matches the lowercase English day
      // names.
      dayOfWeek = dayFormat.format(_nextDate).toLowerCase().substring(0, 3);
    }
  }

  public void setCurrentlyRunning(boolean isRunning) {

    // When the event stops running, assign a new process ID and reset the manual flag.
    if (!isRunning) {
      // A finished run gets a new process ID and clears the manual flag. The description must not
      // be null here, which completeInitialisation checks.
      this._processID = "id-"+MD5.hash((this._description.hashCode() + "-" + System.nanoTime())).toLowerCase();
      this._manual = false;
    }
    this._currentlyRunning = isRunning;
  }

  /**
   * @return <code>true<code> if it is running.
   */
  public boolean isCurrentlyRunning() {
    return this._currentlyRunning;
  }

    /**
     * @return <code>true<code> if it is paused.
     */
    public boolean isPaused() {
        return this._paused;
    }

  /**
   * Once all the initialisation (of active event) has been done, then infer the rest - currently
   * this involves deciding when the event is next due to run.
   */
  public PublishEvent completeInitialisation() {
    // Start date, description and target are required. print and setCurrentlyRunning use the start
    // date and description without a null check.
    if (this._startDate == null)
      throw new IllegalStateException("No start date specified.");
    if (this._description == null)
      throw new IllegalStateException("No description specified.");
    if (this._target == null)
      throw new IllegalStateException("No publish target specified.");
    // This must run before the process ID is set, because setLastStartedDate goes through the same
    // checks as the setters, and the next date is computed from the start date.
    this.setLastStartedDate(this._startDate);

    // Process ID is determined here as the list cannot be manually changed beyond this point.
    this._processID = "id-"+MD5.hash((this._description.hashCode() + "-" + System.nanoTime())).toLowerCase();
    return this;
  }

  // utils
  // =====


  /* (non-Javadoc)
   * @see org.obvavik.xmlwriter.XMLWritable#toXML(org.obvavik.xmlwriter.XMLWriter)
   */
  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  /* (non-Javadoc)
   * @see com.obvavik.base.serial.UniversallyPrintable#print(com.obvavik.base.serial.OutputPrinter)
   */
  @Override
  public void print(OutputPrinter out){
    out.startObject("event");
    out.field("id", this._eventID);
    if (this._processID != null) {
      out.field("process-id", this._processID);
    }
    if (this._currentlyRunning) {
      out.field("running", true);
    }
    if (this.isExpired()) {
      out.field("finished", true);
    }
    if (this._paused) {
      out.field("paused", true);
    }
    out.field("project", this._project, OutputPrinter.FieldOption.XML_ELEMENT);
    // The start date is written unconditionally, so printing an event with no start date throws a
    // NullPointerException.
    out.field("start", ISO8601.DATETIME.format(_startDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    if (_nextDate != null) {
      out.field("next", ISO8601.DATETIME.format(_nextDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    }
    if (_endDate != null) {
      out.field("end", ISO8601.DATETIME.format(_endDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    }
    if (this._lastStatus != null) {
      out.field("status", this._lastStatus, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    out.startObject("target");
    out.field("name", this._target);
    if (!Strings.isEmpty(this._username)) {
      out.field("username", this._username);
    }
    out.field("description", this._description, OutputPrinter.FieldOption.XML_ELEMENT);
    // With JSON_ONLY, parameters go only into JSON output, not into XML.
    out.startCollection("params", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String param: this.parameters.keySet()) {
      out.startObject("param");
      out.field("name", param);
      out.field("value", this.parameters.get(param));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.endObject();
  }

  public boolean isManual() {
    return _manual;
  }

  public void setManual(boolean manual) {
    this._manual = manual;
  }
}
