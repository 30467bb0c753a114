// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.md;

import java.util.function.Consumer;

/**
 * How {@link MarkdownSerializer} writes PSML as Markdown. Options are immutable: each change
 * returns new options.
 *
 * <p>The formats are those the program asks for; where a format has one value only, the serializer
 * always writes it that way.
 */
public final class MarkdownOutputOptions {

  /** How the prefix (designator) of a heading or paragraph is written: as plain text before it. */
  public enum DesignatorStyle { PLAIN }

  /** How images are written: they are left out. */
  public enum ImageFormat { NONE }

  /** How labelled blocks are written: their label on a line, then their content. */
  public enum BlockFormat { LABELED }

  /** How tables are written: as Markdown tables, cells spanning several columns or rows spread out. */
  public enum TableFormat { NORMALIZED }

  /** How superscript and subscript are written: with the Unicode characters where there are some. */
  public enum SuperSubFormat { UNICODE }

  /** How cross-references are written: their text, or their text in bold. */
  public enum XrefFormat { TEXT, BOLD_TEXT }

  /** How bold text is written: as text, or between double asterisks. */
  public enum BoldFormat { IGNORE, DOUBLE_ASTERISK }

  /** How italic text is written: as text, or between asterisks. */
  public enum ItalicFormat { IGNORE, ASTERISK }

  boolean metadata = true;

  boolean captions = true;

  DesignatorStyle designator = DesignatorStyle.PLAIN;

  ImageFormat image = ImageFormat.NONE;

  BlockFormat block = BlockFormat.LABELED;

  TableFormat table = TableFormat.NORMALIZED;

  SuperSubFormat superSub = SuperSubFormat.UNICODE;

  XrefFormat xref = XrefFormat.TEXT;

  BoldFormat bold = BoldFormat.DOUBLE_ASTERISK;

  ItalicFormat italic = ItalicFormat.ASTERISK;

  private MarkdownOutputOptions() {
  }

  /**
   * @return The default options: metadata and captions written, cross-references as text, bold and
   *         italic marked.
   */
  public static MarkdownOutputOptions defaultOptions() {
    return new MarkdownOutputOptions();
  }

  private MarkdownOutputOptions copy() {
    MarkdownOutputOptions copy = new MarkdownOutputOptions();
    copy.metadata = this.metadata;
    copy.captions = this.captions;
    copy.designator = this.designator;
    copy.image = this.image;
    copy.block = this.block;
    copy.table = this.table;
    copy.superSub = this.superSub;
    copy.xref = this.xref;
    copy.bold = this.bold;
    copy.italic = this.italic;
    return copy;
  }

  /** @return A copy of these options with a change. */
  private MarkdownOutputOptions with(Consumer<MarkdownOutputOptions> change) {
    MarkdownOutputOptions copy = copy();
    change.accept(copy);
    return copy;
  }

  /**
   * @param metadata Whether the metadata of a document is written (as a list of its properties).
   * @return These options with that change.
   */
  public MarkdownOutputOptions metadata(boolean metadata) {
    return with(o -> o.metadata = metadata);
  }

  /**
   * @param captions Whether the captions of tables are written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions captions(boolean captions) {
    return with(o -> o.captions = captions);
  }

  /**
   * @param image How images are written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions image(ImageFormat image) {
    return with(o -> o.image = image);
  }

  /**
   * @param superSub How superscript and subscript are written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions superSub(SuperSubFormat superSub) {
    return with(o -> o.superSub = superSub);
  }

  /**
   * @param xref How cross-references are written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions xref(XrefFormat xref) {
    return with(o -> o.xref = xref);
  }

  /**
   * @param bold How bold text is written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions bold(BoldFormat bold) {
    return with(o -> o.bold = bold);
  }

  /**
   * @param italic How italic text is written.
   * @return These options with that change.
   */
  public MarkdownOutputOptions italic(ItalicFormat italic) {
    return with(o -> o.italic = italic);
  }

  /**
   * Builds options from the default ones.
   */
  public static final class Builder {

    private final MarkdownOutputOptions options = new MarkdownOutputOptions();

    /**
     * A builder of the default options.
     */
    public Builder() {
    }

    private Builder set(Consumer<MarkdownOutputOptions> change) {
      change.accept(this.options);
      return this;
    }

    /**
     * @param designator How designators are written.
     * @return This builder.
     */
    public Builder designator(DesignatorStyle designator) {
      return set(o -> o.designator = designator);
    }

    /**
     * @param image How images are written.
     * @return This builder.
     */
    public Builder image(ImageFormat image) {
      return set(o -> o.image = image);
    }

    /**
     * @param block How labelled blocks are written.
     * @return This builder.
     */
    public Builder block(BlockFormat block) {
      return set(o -> o.block = block);
    }

    /**
     * @param table How tables are written.
     * @return This builder.
     */
    public Builder table(TableFormat table) {
      return set(o -> o.table = table);
    }

    /**
     * @param superSub How superscript and subscript are written.
     * @return This builder.
     */
    public Builder superSub(SuperSubFormat superSub) {
      return set(o -> o.superSub = superSub);
    }

    /**
     * @param xref How cross-references are written.
     * @return This builder.
     */
    public Builder xref(XrefFormat xref) {
      return set(o -> o.xref = xref);
    }

    /**
     * @return The options built.
     */
    public MarkdownOutputOptions build() {
      return this.options.copy();
    }
  }
}
