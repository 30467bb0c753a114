package com.obvavik.base.logback;

import com.obvavik.base.security.SecurityUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The security log: changes to accounts, configurations and deletions, each with its type of
 * event as marker and the address and username of the request that made it.
 *
 * <p>Messages are formatted as SLF4J does, with <code>{}</code> for each argument.
 */
public final class SecurityLog {

  /** The types of security events. */
  public enum EventType {

    /** A change to an account: registration, authenticators... */
    ACCOUNT_CHANGE,

    /** A change to the configuration of the server, a project or a group. */
    CONFIGURATION_CHANGE,

    /** A deletion. */
    DELETION,

    /** A change of password. */
    PASSWORD_CHANGE,

    /** Any other security event. */
    OTHER;

    /**
     * One marker per type, named as the constant (for example "DELETION"). XLogLayout writes this
     * name as the marker attribute, and SecurityLogSummary counts by it.
     */
    private final Marker marker = MarkerFactory.getMarker(name());
  }

  /** The name of the request's address in the properties of an event. */
  static final String IP = "ip";

  /** The name of the request's username in the properties of an event. */
  static final String USERNAME = "username";

  /** The security log. */
  static final XLoggerAdaptor LOG = new XLoggerAdaptor("Security");

  private static final Logger LOGGER = LOG.logger();

  private SecurityLog() {
  }

  /**
   * Records who makes the request (address and username) for the security events logged while
   * it is handled.
   *
   * @param req The request.
   */
  public static void setup(HttpServletRequest req) {
    // MDC values belong to the thread and stay there after the request. Both keys are therefore
    // set or removed on every call, so a later request on the same thread never carries an earlier
    // user.
    MDC.put(IP, SecurityUtils.getRemoteIP(req));
    HttpSession session = req.getSession(false);
    Object username = null;
    // getAttribute throws IllegalStateException on an invalidated session. The username then stays
    // null and is removed below.
    try {
      username = session != null ? session.getAttribute(SecurityUtils.USERNAME_ATTRIBUTE) : null;
    } catch (IllegalStateException ex) {
      // session invalidated
    }
    if (username != null) MDC.put(USERNAME, username.toString());
    else MDC.remove(USERNAME);
  }

  /**
   * @param type   The type of event.
   * @param format The message, with <code>{}</code> for each argument.
   * @param args   The arguments.
   */
  public static void info(EventType type, String format, Object... args) {
    // The marker comes first, so the layout writes the event type as the marker attribute.
    LOGGER.info(type.marker, format, args);
  }

  /**
   * @param type   The type of event.
   * @param format The message, with <code>{}</code> for each argument.
   * @param args   The arguments.
   */
  public static void warn(EventType type, String format, Object... args) {
    LOGGER.warn(type.marker, format, args);
  }

  /**
   * @param type   The type of event.
   * @param format The message, with <code>{}</code> for each argument.
   * @param args   The arguments.
   */
  public static void error(EventType type, String format, Object... args) {
    LOGGER.error(type.marker, format, args);
  }

}
