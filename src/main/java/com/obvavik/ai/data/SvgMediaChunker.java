package com.obvavik.ai.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// Flattens SVG content into readable path/text parts.
public final class SvgMediaChunker implements SimpleMediaChunker {
  /// The path separator used in flattened XML-like text.
  private static final String PATH_SEPARATOR = "/";

  /// Creates an SVG media chunker.
  public SvgMediaChunker() {
    // default constructor
  }

  @Override
  public boolean supports(String mediatype) {
    return "image/svg+xml".equals(mediatype);
  }

  @Override
  public List<String> chunk(String content) {
    // The raw content is trimmed before parsing, and the same trimmed text is used if parsing
    // fails.
    String svg = content.trim();
    try {
      Document document = MediaChunkers.parseXml(svg);
      Element root = document.getDocumentElement();
      List<String> lines = new ArrayList<>();
      // Title, desc and visible text come before the structural paths, so readable text leads the
      // output.
      MediaChunkers.addElementText(root, "title", "title: ", lines);
      MediaChunkers.addElementText(root, "desc", "desc: ", lines);
      MediaChunkers.addVisibleText(root, "text", "text: ", lines);
      flattenSvgStructure(root, "", lines);
      return lines;
    } catch (Exception ex) {
      // Fall back to the normalized raw content when the SVG cannot be processed as XML.
      return List.of(MediaChunkers.normalizePlainText(svg));
    }
  }

  /// Flattens useful SVG structure while ignoring dense geometry.
  ///
  /// @param element the element to flatten
  /// @param path the parent path
  /// @param lines the output lines
  private static void flattenSvgStructure(Element element, String path, List<String> lines) {
    // The root gets a leading "/" so every path is absolute, for example "/svg/g".
    String currentPath = path.isEmpty() ? PATH_SEPARATOR + element.getTagName() : path + PATH_SEPARATOR + element.getTagName();
    // The DOM returns an empty string for a missing attribute, so the blank checks also cover
    // absent ones.
    String id = element.getAttribute("id");
    String label = element.getAttribute("aria-label");
    if (!id.isBlank()) {
      lines.add(currentPath + "/@id: " + id);
    }
    if (!label.isBlank()) {
      lines.add(currentPath + "/@aria-label: " + label);
    }
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (!(child instanceof Element childElement)) {
        continue;
      }
      String tag = childElement.getTagName();
      // Geometry elements are skipped along with their descendants.
      if ("path".equals(tag) || "polygon".equals(tag) || "polyline".equals(tag)) {
        continue;
      }
      flattenSvgStructure(childElement, currentPath, lines);
    }
  }
}
