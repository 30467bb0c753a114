package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The HTML of an email made safe for a comment.
 */
class HTMLSanitizerTest {

  @Test
  void keepsSimpleMarkupAndDropsWhatCouldRun() {
    String html = "<html><head><title>T</title><style>p{color:red}</style></head><body onload=\"x()\">"
        + "<p class=\"a\" style=\"b\">Hello <b>world</b> &amp; <a href=\"https://example.org/?a=1&amp;b=2\" onclick=\"y()\">link</a>"
        + "<a href=\"javascript:alert(1)\">bad</a><br><img src=\"http://t/x.gif\"></p>"
        + "<script>alert(2)</script><font face=\"x\">plain</font><ul><li>one<li>two</ul></body></html>";
    assertEquals("<p>Hello <b>world</b> &amp; <a href=\"https://example.org/?a=1&amp;b=2\">link</a><a>bad</a><br/></p>"
        + "plain<ul><li>one</li><li>two</li></ul>", HTMLSanitizer.sanitizeForComments(html));
  }

  @Test
  void resultIsWellFormedEvenFromBrokenHTML() {
    String out = HTMLSanitizer.sanitizeForComments("<p>a <b>b <i>c</p> <table><td>1 < 2");
    assertTrue(XMLHelpers.isWellFormed("<div>" + out + "</div>"), out);
  }

}
