package com.obvavik.search.help;

import com.obvavik.search.flint.IndexMaster;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.obvavik.flint.IndexException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version of the help index: when it last changed, stored with its commits.
 */
public final class HelpIndexVersion {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexVersion.class);

  /** The name of the commit data holding the version. */
  public static final String VERSION = "version";

  private HelpIndexVersion() {
  }

  /**
   * @return When the help index last changed, the epoch if it never was, <code>null</code> if the
   *         help index cannot be read.
   */
  public static Instant getHelpIndexVersion() {
    try {
      String version = IndexMaster.getInstance().getHelpIndex().getCommitData().get(VERSION);
      // A missing version means the help index never changed, so it gives the epoch; null is left
      // for read failures.
      return version != null ? Instant.parse(version) : Instant.EPOCH;
    } catch (IndexException | DateTimeParseException ex) {
      LOGGER.error("Unable to read the version of the help index", ex);
      // Callers can tell null apart from the epoch: the version is unknown, not old.
      return null;
    }
  }

}
