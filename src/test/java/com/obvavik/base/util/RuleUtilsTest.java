package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

/**
 * The rules of names, paths and URLs that uploads, folders and external URLs rest on.
 */
class RuleUtilsTest {

  @Test
  void namesLoseWhatCouldLeaveTheirFolder() {
    assertEquals("report (v2).pdf", RuleUtils.replaceNonFilenameChars("report (v2).pdf"));
    assertEquals("a_b_c_d.xml", RuleUtils.replaceNonFilenameChars("a/b\\c:d.xml"));
    assertEquals("__", RuleUtils.replaceNonFilenameChars(".."));
    assertEquals("Été_1", RuleUtils.replaceNonFolderChars("Été?1"));
    assertNull(RuleUtils.replaceNonFolderChars(null));
    assertEquals("/docs/a_b/__/x y/", RuleUtils.replaceNonFolderCharsKeepSlashes("/docs/a*b/../x y/"));
  }

  @Test
  void pathsAreEncodedAsURIsStoreThem() {
    assertEquals("/ps/acme/my%20doc%C3%A9%23.psml", RuleUtils.urlEncodeFilepath("/ps/acme/my doc\u00e9#.psml"));
    assertEquals("/a/b(1)+c.pdf", RuleUtils.urlEncodeFilepath("/a/b(1)+c.pdf"));
    assertEquals("/50%25", RuleUtils.urlEncodeFilepath("/50%"));
  }

  @Test
  void theFormsOfOneAddressNormalizeToOneURL() throws MalformedURLException {
    String expected = "https://example.org/a%20b/%C3%A9?q=1%202";
    assertEquals(expected, RuleUtils.urlEncodeNormalize("HTTPS://Example.ORG:443/a b/é?q=1 2").toString());
    assertEquals(expected, RuleUtils.urlEncodeNormalize("https://example.org/x/../a%20b/./%c3%a9?q=1%202").toString());
    assertEquals("http://example.org:8080/~me/", RuleUtils.urlEncodeNormalize("http://example.org:8080/%7Eme/").toString());
    assertEquals("http://example.org/", RuleUtils.urlEncodeNormalize("http://example.org").toString());
    assertEquals("/a b/é", RuleUtils.urlEncodeNormalize("http://example.org/a b/é", false).getFile());
    for (String bad : new String[] {null, "example.org/a", "javascript:alert(1)", "http:///a", "http://a b/", "http://x:y/"}) {
      assertThrows(MalformedURLException.class, () -> RuleUtils.urlEncodeNormalize(bad), bad);
    }
  }

  @Test
  void generatedPasswordsMixEveryKind() {
    for (int i = 0; i < 20; i++) {
      String p = RuleUtils.generatePassword(12);
      assertEquals(12, p.length());
      assertTrue(p.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).*"), p);
    }
    assertEquals(10, RuleUtils.generatePassword().length());
  }
}
