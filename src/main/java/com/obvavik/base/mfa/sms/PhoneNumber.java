package com.obvavik.base.mfa.sms;

import java.util.regex.Pattern;

/**
 * An international phone number in E.164 form: "+", the country code, then the number, 8 to 15
 * digits in all (e.g. "+61212345678").
 */
public final class PhoneNumber {

  private static final Pattern E164 = Pattern.compile("\\+[1-9]\\d{7,14}");

  private final String number;

  private PhoneNumber(String number) {
    this.number = number;
  }

  /**
   * @param text A phone number with its country code, starting with "+" or "00"; spaces, dots,
   *             dashes and brackets are ignored (e.g. "+61 (2) 1234-5678")
   * @return The phone number
   * @throws InvalidPhoneNumber If the text is not an international phone number
   */
  public static PhoneNumber of(String text) throws InvalidPhoneNumber {
    // Separators go first, so "00 61 2…" and "+61 (2)…" end up the same. A null text throws
    // NullPointerException here.
    String number = text.replaceAll("[\\s.()\\-]", "");
    // "00" is the usual international dialling prefix; it becomes "+" so one pattern checks both
    // forms.
    if (number.startsWith("00")) number = "+" + number.substring(2);
    // The first digit is 1 to 9 and 7 to 14 more follow: 8 to 15 digits in all.
    if (!E164.matcher(number).matches()) throw new InvalidPhoneNumber("Not an international phone number: "+text);
    return new PhoneNumber(number);
  }

  /**
   * @return The number in E.164 form
   */
  @Override
  public String toString() {
    return this.number;
  }
}
