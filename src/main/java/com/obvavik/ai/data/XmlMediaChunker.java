package com.obvavik.ai.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// Flattens XML-like media into readable path/text parts.
public final class XmlMediaChunker implements SimpleMediaChunker {
  /// The path separator used in flattened XML text.
  private static final String PATH_SEPARATOR = "/";

  /// Creates an XML media chunker.
  public XmlMediaChunker() {
    // default constructor
  }

  @Override
  public boolean supports(String mediatype) {
    // This also matches "image/svg+xml", but the SVG chunker comes earlier in the list.
    return mediatype.endsWith("+xml") || mediatype.endsWith("/xml");
  }

  @Override
  public List<String> chunk(String content) {
    String xml = content.trim();
    try {
      Document document = MediaChunkers.parseXml(xml);
      List<String> lines = new ArrayList<>();
      flattenXml(document.getDocumentElement(), "", lines);
      return lines;
    } catch (Exception ex) {
      // Fall back to whitespace-normalised text when the document cannot be processed as XML.
      return List.of(MediaChunkers.normalizePlainText(xml));
    }
  }

  /// Flattens an XML element into path/value parts.
  ///
  /// @param element the element to flatten
  /// @param path the parent path
  /// @param lines the output lines
  private void flattenXml(Element element, String path, List<String> lines) {
    String name = element.getTagName();
    // Paths are built from tag names only, so siblings with the same tag give identical paths.
    String currentPath = path + PATH_SEPARATOR + name;
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      if (includeAttribute(attribute)) {
        lines.add(currentPath + "/@" + attribute.getNodeName() + ": " + attribute.getNodeValue());
      }
    }
    String text = MediaChunkers.normalizeInlineText(element.getTextContent());
    // Text is only emitted for leaf elements, so mixed content under a parent is never repeated at
    // each ancestor.
    if (!text.isBlank() && !MediaChunkers.hasElementChildren(element)) {
      lines.add(currentPath + ": " + text);
    }
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child instanceof Element childElement) {
        flattenXml(childElement, currentPath, lines);
      }
    }
  }

  /// Indicates whether the attribute should be included.
  ///
  /// @param attribute the attribute
  ///
  /// @return true if the attribute should be included
  private static boolean includeAttribute(Node attribute) {
    String name = attribute.getNodeName();
    // Namespace declarations are skipped because they add no searchable content.
    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
      return false;
    }
    if (name.startsWith("xsi:")) {
      return false;
    }
    String value = attribute.getNodeValue();
    // Long attribute values, over 256 characters, are left out; a null value is kept.
    return value == null || value.length() <= 256;
  }
}
