package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.obvavik.base.FoundationException;

/**
 * Parsing without external entities, well-formedness and schema errors, fragments of PSML.
 */
class XMLHelpersTest {

  @TempDir
  Path dir;

  private static ByteArrayInputStream in(String xml) {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void parsingLoadsNoExternalEntityAndFindsFragments() throws Exception {
    Path secret = Files.writeString(this.dir.resolve("secret.txt"), "SECRET");
    String xxe = "<!DOCTYPE d [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><d>&x;</d>";
    StringBuilder text = new StringBuilder();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
      }
    };
    try {
      XMLHelpers.parse(in(xxe), handler);
    } catch (FoundationException ex) {
      // refusing the document is as good as ignoring the entity
    }
    assertFalse(text.toString().contains("SECRET"));
    assertThrows(FoundationException.class, () -> XMLHelpers.parse(null, handler));

    FragmentIDsLoader ids = new FragmentIDsLoader();
    XMLHelpers.parse(in("<document xmlns:x=\"u\"><section id=\"s\"><fragment id=\"1\"/><properties-fragment id=\"2\"/>"
        + "<x:media-fragment id=\"3\"/><xref-fragment/></section></document>"), ids);
    assertEquals(List.of("1", "2", "3"), List.copyOf(ids.getFragmentIDs()));
  }

  @Test
  void wellFormednessAndSchemaErrorsAreListed() throws Exception {
    assertTrue(XMLHelpers.validateWellFormednessReturnErrors("<a><b/></a>").isEmpty());
    List<String> errors = XMLHelpers.validateWellFormednessReturnErrors("<a>\n<b></a>");
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).startsWith("line 2"), errors.get(0));
    assertTrue(XMLHelpers.isWellFormed("<w><p>x</p><p>y</p></w>"));
    assertFalse(XMLHelpers.isWellFormed("<p>x</p><p>y</p>"));

    Path xsd = Files.writeString(this.dir.resolve("a.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:element name=\"a\"><xs:complexType><xs:attribute name=\"n\" type=\"xs:int\"/></xs:complexType></xs:element></xs:schema>");
    assertTrue(XMLHelpers.validateXmlFileWithSchemaReturnErrors(in("<a n=\"1\"/>"), xsd.toString(), null).isEmpty());
    assertFalse(XMLHelpers.validateXmlFileWithSchemaReturnErrors(in("<a n=\"x\"/>"), xsd.toString(), null).isEmpty());
  }

  @Test
  void textOfContentAndWrappedLogs() throws Exception {
    assertEquals("a bold & word", XMLHelpers.xmlToText("a <b>bold</b>\n &amp; <i>word</i>"));
    assertEquals("a b", XMLHelpers.xmlToText("a <br> b"));
    SAXParser parser = XMLHelpers.safeSAXParserFactory().newSAXParser();
    int[] events = {0};
    parser.parse(new InputSource(new WrappingReader(new StringReader("<e/><e/>"), "<events>", "</events>")), new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) {
        events[0]++;
      }
    });
    assertEquals(3, events[0]);
  }

}
