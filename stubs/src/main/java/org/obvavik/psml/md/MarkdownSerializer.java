// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLElement.Name;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.psml.model.PSMLText;

/**
 * Writes PSML (a document or any element of it) as Markdown, as its options say.
 *
 * <p>Blocks are separated by a blank line; text is written as it is, its spaces and line breaks
 * made single spaces. The document information, fragment information, table of contents and
 * anchors are left out.
 */
public final class MarkdownSerializer {

  private static final String SUPERSCRIPT_FROM = "0123456789+-=()ni";

  private static final String SUPERSCRIPT_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ";

  private static final String SUBSCRIPT_FROM = "0123456789+-=()aeox";

  private static final String SUBSCRIPT_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓ";

  private MarkdownOutputOptions options = MarkdownOutputOptions.defaultOptions();

  /**
   * A serializer with the default options.
   */
  public MarkdownSerializer() {
  }

  /**
   * @param options The options to write with.
   */
  public void setOptions(MarkdownOutputOptions options) {
    this.options = options;
  }

  /**
   * @param psml The PSML to write.
   * @param out  Where the Markdown goes (with no blank line at the end).
   * @throws IOException If it cannot be written.
   */
  public void serialize(PSMLElement psml, Appendable out) throws IOException {
    List<String> blocks = new ArrayList<>();
    block(psml, blocks);
    out.append(String.join("\n\n", blocks));
  }

  /** Adds the Markdown blocks of an element. */
  private void block(PSMLElement element, List<String> blocks) {
    switch (element.getElement()) {
      case DOCUMENTINFO, FRAGMENTINFO, TOC, ANCHOR -> { }
      case METADATA -> {
        if (this.options.metadata) content(element, blocks);
      }
      case TITLE -> add(blocks, "## " + inline(element));
      case PROPERTIES, PROPERTIES_FRAGMENT -> {
        List<String> lines = new ArrayList<>();
        for (PSMLElement property : element.getChildElements(Name.PROPERTY)) lines.add("- " + property(property));
        add(blocks, String.join("\n", lines));
      }
      case XREF_FRAGMENT -> {
        List<String> lines = new ArrayList<>();
        for (PSMLElement xref : element.getChildElements(Name.BLOCKXREF)) lines.add("- " + xref(xref));
        add(blocks, String.join("\n", lines));
      }
      case MEDIA_FRAGMENT -> add(blocks, fence(element.getAttribute("mediatype"), element.getText()));
      case HEADING -> add(blocks, "#".repeat(level(element)) + " " + designated(element));
      case PARA -> add(blocks, designated(element));
      case LIST, NLIST -> add(blocks, list(element));
      case TABLE -> table(element, blocks);
      case BLOCK -> {
        List<String> inner = new ArrayList<>();
        content(element, inner);
        String label = element.getAttribute("label");
        add(blocks, (label == null ? "" : label + ":\n") + String.join("\n\n", inner));
      }
      case PREFORMAT -> {
        String role = element.getAttribute("role");
        add(blocks, fence(role != null && role.startsWith("lang-") ? role.substring(5) : null, element.getText()));
      }
      case BLOCKXREF -> add(blocks, xref(element));
      case DOCUMENT, SECTION, FRAGMENT, ITEM, CELL, HCELL, CAPTION -> content(element, blocks);
      default -> add(blocks, inline(element));
    }
  }

  /** Adds the blocks of the content of an element, text and inline elements between blocks making a paragraph. */
  private void content(PSMLElement element, List<String> blocks) {
    StringBuilder paragraph = new StringBuilder();
    for (PSMLNode node : element.getNodes()) {
      if (node instanceof PSMLElement child && !isInline(child)) {
        add(blocks, paragraph.toString());
        paragraph.setLength(0);
        block(child, blocks);
      } else {
        paragraph.append(inline(node));
      }
    }
    add(blocks, paragraph.toString());
  }

  private static void add(List<String> blocks, String block) {
    String b = block.strip();
    if (!b.isEmpty()) blocks.add(b);
  }

  private static boolean isInline(PSMLElement element) {
    return switch (element.getElement()) {
      case BOLD, ITALIC, UNDERLINE, SUP, SUB, MONOSPACE, LINK, XREF, IMAGE, BR, INLINE, ANCHOR -> true;
      default -> false;
    };
  }

  /** @return The Markdown of inline content. */
  private String inline(PSMLNode node) {
    if (node instanceof PSMLText text) return text.getText().replaceAll("\\s+", " ");
    PSMLElement element = (PSMLElement) node;
    StringBuilder content = new StringBuilder();
    for (PSMLNode child : element.getNodes()) content.append(inline(child));
    String text = content.toString();
    return switch (element.getElement()) {
      case BOLD -> this.options.bold == MarkdownOutputOptions.BoldFormat.IGNORE ? text : "**" + text + "**";
      case ITALIC -> this.options.italic == MarkdownOutputOptions.ItalicFormat.IGNORE ? text : "*" + text + "*";
      case MONOSPACE -> "`" + text + "`";
      case SUP -> replace(text, SUPERSCRIPT_FROM, SUPERSCRIPT_TO);
      case SUB -> replace(text, SUBSCRIPT_FROM, SUBSCRIPT_TO);
      case LINK -> "[" + text + "](" + element.getAttribute("href") + ")";
      case XREF -> xref(element);
      case BR -> "\n";
      case IMAGE, ANCHOR -> "";
      default -> text;
    };
  }

  /** @return The inline content of a heading or paragraph, after its prefix if it has one. */
  private String designated(PSMLElement element) {
    String prefix = element.getAttribute("prefix");
    return (prefix == null || prefix.isBlank() ? "" : prefix.strip() + " ") + inline(element).strip();
  }

  private static int level(PSMLElement heading) {
    try {
      return Math.clamp(Integer.parseInt(heading.getAttribute("level")), 1, 6);
    } catch (NumberFormatException ex) {
      return 1;
    }
  }

  /** @return The text of a cross-reference: its content, else its title, else the title of its target, else its target. */
  private String xref(PSMLElement xref) {
    StringBuilder content = new StringBuilder();
    for (PSMLNode child : xref.getNodes()) content.append(inline(child));
    String text = content.toString().strip();
    for (String attribute : new String[] {"title", "urititle", "href", "docid", "uriid"}) {
      if (text.isEmpty() && xref.getAttribute(attribute) != null) text = xref.getAttribute(attribute).strip();
    }
    return this.options.xref == MarkdownOutputOptions.XrefFormat.BOLD_TEXT && !text.isEmpty() ? "**" + text + "**" : text;
  }

  /** @return A property as "title: value", with all its values. */
  private String property(PSMLElement property) {
    String title = property.getAttribute("title") != null ? property.getAttribute("title") : property.getAttribute("name");
    List<String> values = new ArrayList<>();
    if (property.getAttribute("value") != null) values.add(property.getAttribute("value"));
    for (PSMLElement value : property.getChildElements(Name.VALUE, Name.MARKDOWN)) values.add(value.getText().strip());
    for (PSMLElement xref : property.getChildElements(Name.XREF)) values.add(xref(xref));
    return title + ": " + String.join(", ", values);
  }

  /** @return A list, its items marked "-" or numbered, their following lines indented. */
  private String list(PSMLElement list) {
    StringBuilder md = new StringBuilder();
    int number = 1;
    if (list.getAttribute("start") != null) {
      try {
        number = Integer.parseInt(list.getAttribute("start"));
      } catch (NumberFormatException ex) {
        // numbered from 1
      }
    }
    for (PSMLElement item : list.getChildElements(Name.ITEM)) {
      String marker = list.isElement(Name.NLIST) ? (number++) + ". " : "- ";
      List<String> blocks = new ArrayList<>();
      content(item, blocks);
      String text = String.join("\n", blocks).replace("\n", "\n" + " ".repeat(marker.length()));
      if (!md.isEmpty()) md.append('\n');
      md.append(marker).append(text);
    }
    return md.toString();
  }

  /** Adds a table: its caption, then its rows, cells spanning columns or rows repeated as empty cells. */
  private void table(PSMLElement table, List<String> blocks) {
    PSMLElement caption = table.getFirstChildElement(Name.CAPTION);
    if (caption != null && this.options.captions) add(blocks, inline(caption));
    List<List<String>> grid = new ArrayList<>();
    List<int[]> pending = new ArrayList<>(); // [column, rows still spanned]
    int width = 0;
    for (PSMLElement row : table.getChildElements(Name.ROW)) {
      List<String> cells = new ArrayList<>();
      List<int[]> spans = new ArrayList<>();
      for (PSMLElement cell : row.getChildElements(Name.CELL, Name.HCELL)) {
        while (spanned(pending, cells.size())) cells.add("");
        List<String> content = new ArrayList<>();
        content(cell, content);
        int rowspan = number(cell.getAttribute("rowspan"));
        for (int i = 0; i < number(cell.getAttribute("colspan")); i++) {
          if (rowspan > 1) spans.add(new int[] {cells.size(), rowspan - 1});
          cells.add(i == 0 ? String.join(" ", content).replace("\n", " ").replace("|", "\\|") : "");
        }
      }
      while (spanned(pending, cells.size())) cells.add("");
      pending.removeIf(p -> --p[1] == 0);
      pending.addAll(spans);
      grid.add(cells);
      width = Math.max(width, cells.size());
    }
    if (grid.isEmpty() || width == 0) return;
    StringBuilder md = new StringBuilder();
    for (int r = 0; r < grid.size(); r++) {
      List<String> cells = grid.get(r);
      while (cells.size() < width) cells.add("");
      md.append("| ").append(String.join(" | ", cells)).append(" |\n");
      if (r == 0) md.append("|").append(" --- |".repeat(width)).append('\n');
    }
    add(blocks, md.toString());
  }

  private static boolean spanned(List<int[]> pending, int column) {
    return pending.stream().anyMatch(p -> p[0] == column);
  }

  private static int number(String span) {
    try {
      return span == null ? 1 : Math.max(1, Integer.parseInt(span));
    } catch (NumberFormatException ex) {
      return 1;
    }
  }

  private static String fence(String language, String text) {
    return "```" + (language == null ? "" : language) + "\n" + text.replaceAll("^\\R+", "").stripTrailing() + "\n```";
  }

  private static String replace(String text, String from, String to) {
    StringBuilder replaced = new StringBuilder();
    for (char c : text.toCharArray()) {
      int i = from.indexOf(c);
      replaced.append(i < 0 ? c : to.charAt(i));
    }
    return replaced.toString();
  }
}
