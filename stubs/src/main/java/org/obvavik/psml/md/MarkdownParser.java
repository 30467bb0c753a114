// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.psml.model.PSMLText;

/**
 * Parses Markdown (CommonMark, with the CommonMark parser) into PSML or HTML.
 */
public final class MarkdownParser {

  private final Parser parser = Parser.builder().build();

  /**
   * Creates a parser.
   */
  public MarkdownParser() {
  }

  /**
   * Headings, paragraphs, lists, quotes (blocks labelled "quote"), code blocks, emphasis, code,
   * links, images and line breaks become PSML; thematic breaks and link definitions are left out,
   * raw HTML is kept as text.
   *
   * @param markdown The Markdown.
   * @return A fragment holding its content as PSML.
   * @throws IOException If it cannot be read.
   */
  public PSMLElement parse(Reader markdown) throws IOException {
    PSMLElement fragment = new PSMLElement(PSMLElement.Name.FRAGMENT);
    convert(this.parser.parseReader(markdown), fragment, MarkdownParser::psml, new Target<PSMLElement>((name, parent) -> {
      PSMLElement element = new PSMLElement(PSMLElement.Name.forElement(name));
      parent.addNode(element);
      return element;
    }, PSMLElement::setAttribute, MarkdownParser::addText));
    return fragment;
  }

  /**
   * @param markdown The Markdown.
   * @return A <code>div</code> holding its content as HTML.
   * @throws IOException If it cannot be read.
   */
  public HTMLElement parseToHTML(Reader markdown) throws IOException {
    HTMLElement div = new HTMLElement("div");
    convert(this.parser.parseReader(markdown), div, MarkdownParser::html, new Target<HTMLElement>((name, parent) -> {
      HTMLElement element = new HTMLElement(name);
      parent.addNode(element);
      return element;
    }, HTMLElement::setAttribute, HTMLElement::addText));
    return div;
  }

  /** Sets an attribute of an element. */
  private interface Attribute<E> {
    void set(E element, String name, String value);
  }

  /** Where the content goes (PSML or HTML): how an element is added to its parent, given attributes and text. */
  private record Target<E>(BiFunction<String, E, E> element, Attribute<E> attribute, BiConsumer<E, String> text) {
  }

  /** Adds text to PSML, after the text it ends with if any. */
  private static void addText(PSMLElement parent, String text) {
    List<PSMLNode> nodes = parent.getNodes();
    if (!nodes.isEmpty() && nodes.getLast() instanceof PSMLText last) nodes.set(nodes.size() - 1, new PSMLText(last.getText() + text));
    else nodes.add(new PSMLText(text));
  }

  /**
   * Adds the content of a Markdown node to an element.
   *
   * @param tags The tag of each Markdown node: its name then its attributes' names and values,
   *             <code>null</code> to leave the node out.
   */
  private static <E> void convert(Node node, E parent, Function<Node, String[]> tags, Target<E> target) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
      String literal = literal(child);
      if (child instanceof Text || child instanceof SoftLineBreak || child instanceof HtmlInline || child instanceof HtmlBlock) {
        target.text().accept(parent, literal);
      } else if (child instanceof Paragraph && child.getParent() instanceof ListItem item && ((ListBlock) item.getParent()).isTight()) {
        // The items of a tight list hold their text without a paragraph
        convert(child, parent, tags, target);
      } else {
        String[] tag = tags.apply(child);
        if (tag == null) continue;
        E element = target.element().apply(tag[0], parent);
        for (int i = 1; i + 1 < tag.length; i += 2) target.attribute().set(element, tag[i], tag[i + 1]);
        if (literal != null) target.text().accept(element, literal);
        else if (!(child instanceof Image)) convert(child, element, tags, target);
      }
    }
  }

  /** @return The text of a node that holds text, <code>null</code> for others. */
  private static String literal(Node node) {
    return switch (node) {
      case Text text -> text.getLiteral();
      case SoftLineBreak _ -> "\n";
      case HtmlInline html -> html.getLiteral();
      case HtmlBlock html -> html.getLiteral();
      case Code code -> code.getLiteral();
      case FencedCodeBlock code -> code.getLiteral();
      case IndentedCodeBlock code -> code.getLiteral();
      default -> null;
    };
  }

  /** @return The PSML tag of a Markdown node. */
  private static String[] psml(Node node) {
    return switch (node) {
      case Heading heading -> new String[] {"heading", "level", String.valueOf(heading.getLevel())};
      case Paragraph _ -> new String[] {"para"};
      case BulletList _ -> new String[] {"list"};
      case OrderedList list -> start(list) == 1 ? new String[] {"nlist"} : new String[] {"nlist", "start", String.valueOf(start(list))};
      case ListItem _ -> new String[] {"item"};
      case BlockQuote _ -> new String[] {"block", "label", "quote"};
      case FencedCodeBlock code -> language(code) == null ? new String[] {"preformat"} : new String[] {"preformat", "role", "lang-" + language(code)};
      case IndentedCodeBlock _ -> new String[] {"preformat"};
      case Emphasis _ -> new String[] {"italic"};
      case StrongEmphasis _ -> new String[] {"bold"};
      case Code _ -> new String[] {"monospace"};
      case Link link -> new String[] {"link", "href", link.getDestination()};
      case Image image -> new String[] {"image", "src", image.getDestination(), "alt", alt(image)};
      case HardLineBreak _ -> new String[] {"br"};
      default -> null;
    };
  }

  /** @return The HTML tag of a Markdown node. */
  private static String[] html(Node node) {
    return switch (node) {
      case Heading heading -> new String[] {"h" + heading.getLevel()};
      case Paragraph _ -> new String[] {"p"};
      case BulletList _ -> new String[] {"ul"};
      case OrderedList list -> start(list) == 1 ? new String[] {"ol"} : new String[] {"ol", "start", String.valueOf(start(list))};
      case ListItem _ -> new String[] {"li"};
      case BlockQuote _ -> new String[] {"blockquote"};
      case FencedCodeBlock code -> language(code) == null ? new String[] {"pre"} : new String[] {"pre", "class", "language-" + language(code)};
      case IndentedCodeBlock _ -> new String[] {"pre"};
      case ThematicBreak _ -> new String[] {"hr"};
      case Emphasis _ -> new String[] {"em"};
      case StrongEmphasis _ -> new String[] {"strong"};
      case Code _ -> new String[] {"code"};
      case Link link -> link.getTitle() == null ? new String[] {"a", "href", link.getDestination()}
          : new String[] {"a", "href", link.getDestination(), "title", link.getTitle()};
      case Image image -> new String[] {"img", "src", image.getDestination(), "alt", alt(image)};
      case HardLineBreak _ -> new String[] {"br"};
      default -> null;
    };
  }

  private static int start(OrderedList list) {
    return list.getMarkerStartNumber() == null ? 1 : list.getMarkerStartNumber();
  }

  /** @return The language of a fenced code block (the first word of its info), <code>null</code> if none. */
  private static String language(FencedCodeBlock code) {
    String info = code.getInfo() == null ? "" : code.getInfo().trim();
    return info.isEmpty() ? null : info.split("\\s+")[0];
  }

  /** @return The text of an image's description. */
  private static String alt(Node node) {
    StringBuilder alt = new StringBuilder();
    for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
      alt.append(child instanceof Text text ? text.getLiteral() : alt(child));
    }
    return alt.toString();
  }
}
