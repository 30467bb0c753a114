// Small replacement of an outside library (smith), written from its callers.
package org.obvavik.smith;

/**
 * Settings of the password meter: the minimum length and the strength levels.
 *
 * <p>The levels, weakest first, are VERY_WEAK, WEAK, MEDIUM, STRONG and VERY_STRONG; each starts
 * at a score (estimated bits of entropy, see {@link PasswordMeter#score(String)}).
 */
public final class PasswordConfig {

  /** Level names, weakest first. */
  private static final String[] LEVELS = {"VERY_WEAK", "WEAK", "MEDIUM", "STRONG", "VERY_STRONG"};

  /** The lowest score of each level in {@link #LEVELS}. */
  private static final int[] SCORES = {0, 25, 40, 60, 80};

  /** Passwords shorter than this score 0. */
  private final int minimumLength;

  /** A config with a minimum length of 8. */
  public PasswordConfig() {
    this(8);
  }

  /**
   * @param minimumLength passwords shorter than this score 0
   */
  public PasswordConfig(int minimumLength) {
    this.minimumLength = minimumLength;
  }

  /** @return the minimum length of a password */
  public int getMinimumLength() {
    return this.minimumLength;
  }

  /**
   * @param score a score from {@link PasswordMeter#score(String)}
   * @return the name of the highest level the score reaches, such as "STRONG"
   */
  public String getLevel(int score) {
    int i = SCORES.length - 1;
    while (i > 0 && score < SCORES[i]) i--;
    return LEVELS[i];
  }

  /**
   * @param level a level name, such as "STRONG" (case ignored)
   * @return the lowest score of that level, so a password is at least that level when its score
   *         is at least this
   * @throws IllegalArgumentException if no level has that name
   */
  public int getScore(String level) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(level)) return SCORES[i];
    }
    throw new IllegalArgumentException("Unknown password level " + level);
  }

}
