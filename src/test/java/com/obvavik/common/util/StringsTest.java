package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules of {@link Strings} that request handling relies on.
 */
public final class StringsTest {

  @Test
  public void emptyMeansNullOrNoCharacter() {
    assertTrue(Strings.isEmpty(null));
    assertTrue(Strings.isEmpty(""));
    assertFalse(Strings.isEmpty(" "));
    assertFalse(Strings.isEmpty("a"));
  }

  @Test
  public void digitsAreAsciiOnlyAndAtLeastOne() {
    assertTrue(Strings.isDigits("0"));
    assertTrue(Strings.isDigits("99999999999999999999"));
    for (String s : new String[] {null, "", "-1", "+1", " 1", "1.0", "1e3", "\u0661"}) {
      assertFalse(Strings.isDigits(s), s);
    }
  }

  @Test
  public void splitKeepsEveryPartAndEmptyGivesNone() {
    assertArrayEquals(new String[] {"a", "b"}, Strings.split("a,b", ','));
    assertArrayEquals(new String[] {"a", "", " b", ""}, Strings.split("a,, b,", ','));
    assertArrayEquals(new String[] {"12"}, Strings.split("12", ','));
    assertArrayEquals(new String[0], Strings.split("", ','));
    assertArrayEquals(new String[0], Strings.split(null, ','));
  }

  @Test
  public void splitWithEscapeKeepsEscapedSeparators() {
    assertArrayEquals(new String[] {"pstype:task", "title:a,b"}, Strings.split("pstype:task,title:a\\,b", ',', '\\'));
    assertArrayEquals(new String[] {"a\\", "b"}, Strings.split("a\\\\,b", ',', '\\'));
    assertArrayEquals(new String[] {"a\\b"}, Strings.split("a\\b", ',', '\\'));
    assertArrayEquals(new String[0], Strings.split("", ',', '\\'));
  }

  @Test
  public void equalsTreatsNullsAsEqual() {
    assertTrue(Strings.equals(null, null));
    assertTrue(Strings.equals("a", "a"));
    assertFalse(Strings.equals(null, "a"));
    assertFalse(Strings.equals("a", null));
  }

}
