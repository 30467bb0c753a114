// Stand-in for an SMS service, which this server cannot reach: it sends nothing and logs each message.
package com.obvavik.base.mfa.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for an SMS service, which this server cannot reach: it sends nothing and only logs
 * each message (recipient and text), so that the code which sends SMS can run.
 */
public final class SMSSender {

  private static final Logger LOGGER = LoggerFactory.getLogger(SMSSender.class);

  private SMSSender() {
  }

  /**
   * Logs the message instead of sending it.
   *
   * @param to   The recipient
   * @param text The text
   */
  public static void send(PhoneNumber to, String text) {
    LOGGER.info("SMS not sent (no SMS service) to {}: {}", to, text);
  }
}
