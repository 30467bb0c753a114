// Small replacement of an outside library (smith), written from its callers.
package org.obvavik.smith;

/**
 * Measures the strength of a password as estimated bits of entropy.
 */
public final class PasswordMeter {

  /** The settings used. */
  private final PasswordConfig config;

  /**
   * @param config the minimum length and levels
   */
  public PasswordMeter(PasswordConfig config) {
    this.config = config;
  }

  /**
   * Scores a password: its length times log2 of the size of the character classes it uses
   * (lower case 26, upper case 26, digits 10, ASCII symbols and space 33, other characters 100).
   * A character that repeats the one before it, or follows it in sequence ("ab", "21"),
   * adds nothing to the length. A password shorter than the minimum length scores 0.
   *
   * @param password the password
   * @return the score, 0 or more
   */
  public int score(String password) {
    if (password == null) return 0;
    int[] cps = password.codePoints().toArray();
    if (cps.length == 0 || cps.length < this.config.getMinimumLength()) return 0;
    boolean lower = false, upper = false, digit = false, symbol = false, other = false;
    int length = 0;
    for (int i = 0; i < cps.length; i++) {
      int c = cps[i];
      if (c >= 'a' && c <= 'z') lower = true;
      else if (c >= 'A' && c <= 'Z') upper = true;
      else if (c >= '0' && c <= '9') digit = true;
      else if (c >= ' ' && c < 127) symbol = true;
      else other = true;
      if (i == 0 || Math.abs(c - cps[i - 1]) > 1) length++;
    }
    int pool = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (symbol ? 33 : 0) + (other ? 100 : 0);
    return (int) Math.round(length * Math.log(pool) / Math.log(2));
  }

}
