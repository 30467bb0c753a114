package com.obvavik.base.mfa.recovery;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of backup codes, each of ten random letters and digits in two groups, such as "k7tq2-9xw4m".
 */
public final class BackupCodes {

  /** Letters and digits, without those easily confused (0, 1, i, l, o). */
  private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

  /**
   * Shared by all calls, so each code draws from one secure random stream.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final List<String> codes;

  private BackupCodes(List<String> codes) {
    this.codes = codes;
  }

  /**
   * @param count How many codes
   * @return New random backup codes
   */
  public static BackupCodes newBackupCodes(int count) {
    // A negative count makes the ArrayList constructor throw IllegalArgumentException; zero gives
    // an empty set whose data is "".
    List<String> codes = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      StringBuilder code = new StringBuilder(11);
      for (int c = 0; c < 10; c++) {
        // The dash goes before the sixth character, giving 5 + 1 + 5 = 11 characters, the capacity
        // set above.
        if (c == 5) code.append('-');
        // Each character is one of 31, so a code has 31^10 values, about 49.5 bits.
        code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
      }
      codes.add(code.toString());
    }
    return new BackupCodes(codes);
  }

  /**
   * @return The codes as the data of a recovery authenticator: separated by commas
   */
  public String asData() {
    // No code holds a comma, so the data splits back into the same codes.
    return String.join(",", this.codes);
  }
}
