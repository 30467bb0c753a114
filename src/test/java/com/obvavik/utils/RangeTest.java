package com.obvavik.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The byte ranges that range requests serve.
 */
class RangeTest {

  @Test
  void parsesOpenAndSuffixRangesAgainstTheTotal() {
    assertEquals(new Range(5, 9), Range.fromString("5-9", 100));
    assertEquals(new Range(70, 99), Range.fromString("-30", 100));
    assertEquals(new Range(0, 99), Range.fromString("-300", 100));
    assertEquals(new Range(90, 99), Range.fromString("90-", 100));
    assertEquals(new Range(90, 99), Range.fromString("90-500", 100));
    assertEquals(1, Range.fromString("0-0", 100).length());
  }

  @Test
  void rejectsMalformedOrUnsatisfiableRanges() {
    assertThrows(IllegalArgumentException.class, () -> Range.fromString("5", 100));
    assertThrows(IllegalArgumentException.class, () -> Range.fromString("a-b", 100));
    assertThrows(IllegalArgumentException.class, () -> Range.fromString("150-160", 100));
    assertThrows(IllegalArgumentException.class, () -> Range.fromString("9-5", 100));
  }
}
