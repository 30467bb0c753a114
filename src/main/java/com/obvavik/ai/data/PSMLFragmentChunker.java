package com.obvavik.ai.data;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.psml.model.PSMLText;

/// Converts PSML documents into packed chunks of serialized PSML fragment content.
///
/// The chunker parses the document, walks sections in source order, converts fragments and
/// properties to Markdown using PSML's Markdown serializer, and packs nearby smaller parts into
/// bounded chunks. Oversized text is recursively split at paragraph, line, sentence, then character
/// boundaries. Large tables are split by rows while preserving caption and cols metadata.
public final class PSMLFragmentChunker {
  /// The maximum number of characters allowed in a chunk.
  private static final int MAX_CHARS = 4000;

  /// The maximum number of data rows to include in a table chunk.
  private static final int MAX_TABLE_ROWS = 100;

  /// The list of media serializers tried in order of preference.
  private static final List<SimpleMediaChunker> MEDIA_CHUNKERS = List.of(
      new SvgMediaChunker(),
      new MermaidMediaChunker(),
      new XmlMediaChunker(),
      new JsonMediaChunker(),
      new PlainTextMediaChunker());

  /// The Markdown output options used for serializing document content into clean text.
  private static final MarkdownOutputOptions MARKDOWN_OUTPUT_OPTIONS =
      new MarkdownOutputOptions.Builder()
          .designator(MarkdownOutputOptions.DesignatorStyle.PLAIN)
          .image(MarkdownOutputOptions.ImageFormat.NONE)
          .block(MarkdownOutputOptions.BlockFormat.LABELED)
          .table(MarkdownOutputOptions.TableFormat.NORMALIZED)
          .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
          .xref(MarkdownOutputOptions.XrefFormat.TEXT)
          .build()
          .bold(MarkdownOutputOptions.BoldFormat.IGNORE)
          .italic(MarkdownOutputOptions.ItalicFormat.IGNORE);

  /// Creates a new chunker.
  public PSMLFragmentChunker() {
    // default constructor
  }

  /// Processes PSML content into chunks in document order.
  ///
  ///
  /// @param reader The reader for the PSML document.
  ///
  /// @return The chunks of all sections in document order.
  ///
  /// @throws IOException If an error occurs loading the document.
  public List<FragmentChunk> process(Reader reader) throws IOException {
    PSMLElement document = PSML.load(reader);
    List<FragmentChunk> chunks = new ArrayList<>();
    List<PSMLElement> sections = document.getChildElements(PSMLElement.Name.SECTION);
    for (PSMLElement section : sections) {
      processSection(section, chunks);
    }
    return chunks;
  }

  /// Processes the given section, prefixing its first non-empty chunk with the section title if any.
  ///
  /// @param section The given section.
  /// @param chunks Where this method should write the generated list of chunk.
  private void processSection(PSMLElement section, List<FragmentChunk> chunks) {
    PSMLElement sectionTitle = section.getFirstChildElement(PSMLElement.Name.TITLE);
    List<PSMLElement> fragments = section.getChildElements(
        PSMLElement.Name.FRAGMENT
        , PSMLElement.Name.XREF_FRAGMENT
        , PSMLElement.Name.PROPERTIES_FRAGMENT
        , PSMLElement.Name.MEDIA_FRAGMENT);
    // Only the first non-empty chunk of the section gets the title, so fragments that produce
    // nothing never consume it.
    boolean firstChunkInSection = true;
    for (PSMLElement fragment : fragments) {
      for (FragmentChunk chunk : fromFragment(fragment)) {
        // Empty chunks are dropped before the title check so a section title is never attached to
        // blank text.
        if (chunk.isEmpty()) continue;
        if (firstChunkInSection && sectionTitle != null) {
          firstChunkInSection = false;
          FragmentChunk firstChunk = chunk.withText("## " + sectionTitle.getText() + "\n\n" + chunk.text());
          chunks.add(firstChunk);
        } else {
          chunks.add(chunk);
        }
      }
    }
  }

  /// Creates one or more chunks from the content of one fragment.
  ///
  ///
  /// @param fragment The fragment.
  ///
  /// @return The chunks for the fragment.
  ///
  /// @throws UncheckedIOException If an error occurs serializing the fragment content.
  public static List<FragmentChunk> fromFragment(PSMLElement fragment) {
    try {
      String id = fragment.getAttribute("id");
      // Every chunk carries this id; the assert only runs with assertions enabled, so a null id
      // otherwise passes through.
      assert id != null;
      // Media fragments are checked first because they bypass the Markdown serializer and use the
      // media chunkers instead.
      if (fragment.isElement(PSMLElement.Name.MEDIA_FRAGMENT))
        return fromMediaFragment(fragment, id);
      // A new serializer is created per fragment and shares the static options.
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(MARKDOWN_OUTPUT_OPTIONS);
      if (fragment.isElement(PSMLElement.Name.PROPERTIES_FRAGMENT))
        return fromPropertiesFragment(fragment, serializer, id);
      if (fragment.isElement(PSMLElement.Name.XREF_FRAGMENT))
        return fromXrefFragment(fragment, serializer, id);
      return fromFragment(fragment, serializer, id);
    } catch (IOException ex) {
      // Wrapped so the public method can be called without a checked exception, for example from a
      // stream.
      throw new UncheckedIOException(ex);
    }
  }


  /// Builds a chunk containing the xrefs of the fragment, if any.
  ///
  /// @param fragment   The fragment to print the xrefs from.
  /// @param serializer The Markdown serializer to use
  /// @param id         The fragment id
  ///
  /// @return The list of chunks representing the fragment content.
  private static List<FragmentChunk> fromXrefFragment(PSMLElement fragment, MarkdownSerializer serializer, String id) throws IOException {
    StringBuilder out = new StringBuilder();
    for (PSMLElement xref : fragment.getChildElements(PSMLElement.Name.BLOCKXREF)) {
      out.append("- ");
      serializer.serialize(xref, out);
      out.append("\n");
    }
    // Always exactly one chunk with index 0, even when there are no xrefs and the text is empty,
    // and it is never split by size.
    return List.of(new FragmentChunk(id, out.toString().trim(), 0));
  }

  /// Builds a chunk containing the properties of the fragment, if any.
  ///
  /// @param fragment   The fragment to print the metadata from.
  /// @param serializer The Markdown serializer to use
  /// @param id         The fragment id
  ///
  /// @return The list of chunks representing the fragment content.
  private static List<FragmentChunk> fromPropertiesFragment(PSMLElement fragment, MarkdownSerializer serializer, String id) throws IOException {
    StringBuilder out = new StringBuilder();
    serializer.serialize(fragment, out);
    return toChunks(id, List.of(out.toString()));
  }

  /// Builds one or more chunks for a media fragment, if any.
  ///
  /// @param fragment The media fragment to be chunked.
  /// @param id       The fragment id
  ///
  /// @return The list of chunks representing the media fragment content.
  private static List<FragmentChunk> fromMediaFragment(PSMLElement fragment, String id) {
    String mediatype = fragment.getAttribute("mediatype");
    // A media fragment with no media type produces no chunks rather than failing.
    if (mediatype == null) return List.of();
    // Order matters: SVG must come before the generic XML chunker, because "image/svg+xml" also
    // ends with "+xml" and would be flattened as plain XML otherwise.
    for (SimpleMediaChunker chunker : MEDIA_CHUNKERS) {
      if (chunker.supports(mediatype))
        return toChunks(id, chunker.chunk(fragment.getText()));
    }
    // Unsupported media types yield no chunks.
    return List.of();
  }

  /// Builds one or more chunks for a regular PSML fragment.
  ///
  /// @param fragment   The fragment to print the content from.
  /// @param serializer The Markdown serializer to use
  /// @param id         The fragment id
  ///
  /// @return The list of chunks representing the fragment content.
  private static List<FragmentChunk> fromFragment(PSMLElement fragment, MarkdownSerializer serializer, String id) throws IOException {
    List<ChunkPart> parts = new ArrayList<>();
    for (PSMLNode node : fragment.getNodes()) {
      if (node instanceof PSMLElement element) {
        if (element.isElement(PSMLElement.Name.TABLE)) {
          // Tables go through their own path so large ones can be split by rows into isolated
          // slices.
          parts.addAll(serializeTableParts(element, serializer));
        } else
          parts.add(new ChunkPart(serializeElement(element, serializer), false));
      } else if (node instanceof PSMLText) {
        // Only non-blank text nodes between elements become parts; whitespace between blocks is
        // ignored.
        String text = MediaChunkers.normalizePlainText(node.getText());
        if (!text.isBlank())
          parts.add(new ChunkPart(text, false));
      }
    }
    return toChunksFromParts(id, parts);
  }

  /// Packs serialized text parts into bounded chunks.
  ///
  /// @param id    The fragment ID assigned to each generated chunk.
  /// @param parts The serialized parts in source order.
  ///
  /// @return the list of chunks.
  private static List<FragmentChunk> toChunks(String id, List<String> parts) {
    List<ChunkPart> normalizedParts = new ArrayList<>();
    for (String part : parts) {
      String normalized = MediaChunkers.normalizePlainText(part);
      if (!normalized.isBlank())
        normalizedParts.add(new ChunkPart(normalized, false));
    }
    return toChunksFromParts(id, normalizedParts);
  }

  /// Packs serialized parts into bounded indexed chunks.
  ///
  /// @param id    The fragment ID assigned to each generated chunk.
  /// @param parts The serialized parts in source order.
  ///
  /// @return the list of chunks.
  private static List<FragmentChunk> toChunksFromParts(String id, List<ChunkPart> parts) {
    // Chunk indexes restart at 0 for each fragment, so the pair of id and index identifies a
    // chunk.
    List<String> chunkTexts = packParts(parts);
    List<FragmentChunk> chunks = new ArrayList<>(chunkTexts.size());
    for (int i = 0; i < chunkTexts.size(); i++) {
      chunks.add(new FragmentChunk(id, chunkTexts.get(i), i));
    }
    return chunks;
  }

  /// Packs serialized parts into bounded chunks.
  ///
  /// Adjacent parts are combined while they fit within the character budget. Parts
  /// larger than the budget are first split by paragraph, line, sentence, then character boundary.
  /// Parts explicitly marked as structural boundaries, such as table row slices, start their own
  /// chunk so a chunk with headers and rows from different slices is never produced.
  ///
  /// @param parts The serialized parts in source order.
  ///
  /// @return the list of packed chunks.
  private static List<String> packParts(List<ChunkPart> parts) {
    List<String> chunks = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    for (ChunkPart chunkPart : parts) {
      if (chunkPart.isolated()) {
        addIsolatedPart(chunkPart.text(), current, chunks);
      } else {
        addPackablePart(chunkPart.text(), current, chunks);
      }
    }
    // The final partial chunk is only emitted here, after the loop.
    flushChunk(current, chunks);
    return chunks;
  }

  /// Adds a part as its own chunk, preserving any current packed chunk first.
  ///
  /// @param part The part to add.
  /// @param current The current chunk being built.
  /// @param chunks The generated chunks.
  private static void addIsolatedPart(String part, StringBuilder current, List<String> chunks) {
    // Pending packed content is flushed first so the isolated part never shares a chunk with its
    // neighbours.
    flushChunk(current, chunks);
    if (part.length() > MAX_CHARS) {
      chunks.addAll(splitOversizedText(part));
    } else {
      chunks.add(part);
    }
  }

  /// Adds a packable part to the current chunk or splits it when it is too large.
  ///
  /// @param part The part to add.
  /// @param current The current chunk being built.
  /// @param chunks The generated chunks.
  private static void addPackablePart(String part, StringBuilder current, List<String> chunks) {
    // An oversized part is never merged; the pending chunk is closed and the part is split on its
    // own.
    if (part.length() > MAX_CHARS) {
      flushChunk(current, chunks);
      chunks.addAll(splitOversizedText(part));
      return;
    }
    // The extra 2 counts the "\n\n" joining parts. For example, 3990 current chars plus a 9-char
    // part needs 4001 and forces a flush.
    int additional = current.isEmpty() ? part.length() : part.length() + 2;
    // A first part always fits here, since parts over MAX_CHARS returned above.
    if (!current.isEmpty() && current.length() + additional > MAX_CHARS) {
      flushChunk(current, chunks);
    }
    if (!current.isEmpty()) {
      current.append("\n\n");
    }
    current.append(part);
  }

  /// Adds the current packed content as a chunk if it is not empty.
  ///
  /// @param current The current chunk being built.
  /// @param chunks The generated chunks.
  private static void flushChunk(StringBuilder current, List<String> chunks) {
    // Normalization may change the length, so a chunk is only bounded by MAX_CHARS as far as
    // normalizing does not lengthen it.
    String text = MediaChunkers.normalizePlainText(current.toString());
    if (!text.isBlank()) {
      chunks.add(text);
    }
    // The builder is reused, so it is cleared even when nothing was added.
    current.setLength(0);
  }

  /// Recursively splits oversized text using progressively smaller separators.
  ///
  /// @param text The text to split if too long.
  ///
  /// @return the chunks produced from the text.
  private static List<String> splitOversizedText(String text) {
    List<String> chunks = new ArrayList<>();
    splitOversizedText(text, SplitLevel.PARAGRAPH, chunks);
    return chunks;
  }

  /// Recursively splits text using the provided separator level.
  ///
  /// @param text The text to split.
  /// @param level The split level to use.
  /// @param chunks The generated chunks.
  private static void splitOversizedText(String text, SplitLevel level, List<String> chunks) {
    String normalized = MediaChunkers.normalizePlainText(text);
    // This is the base case: text within the budget is kept whole, and blank text is dropped.
    if (normalized.length() <= MAX_CHARS) {
      if (!normalized.isBlank()) {
        chunks.add(normalized);
      }
      return;
    }
    if (level == SplitLevel.CHAR) {
      splitByCharBoundary(normalized, chunks);
      return;
    }
    // Pieces are regrouped greedily up to MAX_CHARS, and each group is re-split at the next finer
    // level in case a single piece was still too long.
    String[] pieces = normalized.split(level.regex);
    StringBuilder current = new StringBuilder();
    for (String piece : pieces) {
      // Trimming loses the whitespace at piece edges; the level separator is put back between
      // pieces.
      String part = piece.trim();
      if (part.isEmpty()) continue;
      int additional = current.isEmpty() ? part.length() : part.length() + level.separator.length();
      if (!current.isEmpty() && current.length() + additional > MAX_CHARS) {
        splitOversizedText(current.toString(), level.next(), chunks);
        current.setLength(0);
      }
      if (!current.isEmpty()) {
        current.append(level.separator);
      }
      current.append(part);
    }
    if (!current.isEmpty()) {
      splitOversizedText(current.toString(), level.next(), chunks);
    }
  }

  /// Splits text within a maximum number of characters, breaking at a space when possible.
  ///
  /// @param text The text to split.
  /// @param chunks The generated chunks.
  private static void splitByCharBoundary(String text, List<String> chunks) {
    int start = 0;
    while (start < text.length()) {
      // A hard cut at MAX_CHARS is the fallback when no suitable space exists.
      int end = Math.min(start + MAX_CHARS, text.length());
      if (end < text.length()) {
        int space = text.lastIndexOf(' ', end);
        // A space is only used if it lies in the second half of the window, so no piece is shorter
        // than half the budget except the last. For example, start 0 and a space at 1500 gives a
        // cut at 4000, not 1500.
        if (space > start + (MAX_CHARS / 2)) {
          end = space;
        }
      }
      String part = MediaChunkers.normalizePlainText(text.substring(start, end));
      if (!part.isBlank()) {
        chunks.add(part);
      }
      start = end;
      // Leading whitespace is skipped so the next piece does not start with the space used as a
      // break.
      while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
        start++;
      }
    }
  }

  /// Serializes a table and splits large tables by rows while preserving caption and cols.
  ///
  /// @param table The table to serialize.
  /// @param serializer The Markdown serializer to use.
  ///
  /// @return the serialized table slices.
  private static List<ChunkPart> serializeTableParts(PSMLElement table, MarkdownSerializer serializer) throws IOException {
    List<PSMLElement> rows = table.getChildElements(PSMLElement.Name.ROW);
    // Tables with up to 100 rows stay whole as one packable part.
    if (rows.size() <= MAX_TABLE_ROWS) {
      return List.of(new ChunkPart(serializeElement(table, serializer), false));
    }
    List<ChunkPart> parts = new ArrayList<>();
    // The first row is taken to be the header and is repeated in every slice, so a 251-row table
    // gives slices of rows 1–100, 101–200 and 201–250, each with the header.
    PSMLElement headerRow = rows.getFirst();
    for (int start = 1; start < rows.size(); start += MAX_TABLE_ROWS) {
      int end = Math.min(start + MAX_TABLE_ROWS, rows.size());
      PSMLElement slice = shallowCopy(table);
      slice.addNode(deepCopy(headerRow));
      for (int i = start; i < end; i++) {
        slice.addNode(deepCopy(rows.get(i)));
      }
      // Slices are isolated so rows from different slices are never packed into one chunk.
      parts.add(new ChunkPart(serializeElement(slice, serializer), true));
    }
    return parts;
  }

  /// Serializes a parsed PSML element to Markdown.
  ///
  /// @param element The element to serialize.
  /// @param serializer The Markdown serializer to use.
  ///
  /// @return the Markdown serialization of the element.
  private static String serializeElement(PSMLElement element, MarkdownSerializer serializer) throws IOException {
    StringBuilder out = new StringBuilder();
    serializer.serialize(element, out);
    return out.toString();
  }

  /// Creates a copy of a table element including metadata nodes but no original rows.
  ///
  /// @param element The source element.
  ///
  /// @return the shallow copy.
  private static PSMLElement shallowCopy(PSMLElement element) {
    PSMLElement copy = new PSMLElement(element.getElement());
    for (String attribute : element.getElement().attributes()) {
      String value = element.getAttribute(attribute);
      if (value != null) {
        copy.setAttribute(attribute, value);
      }
    }
    // Only caption and col children are copied; rows are added by the caller.
    for (PSMLElement child : element.getChildElements(PSMLElement.Name.CAPTION, PSMLElement.Name.COL)) {
      copy.addNode(deepCopy(child));
    }
    return copy;
  }

  /// Performs a deep copy of an element.
  ///
  /// @param element The source element.
  ///
  /// @return the deep copy.
  private static PSMLElement deepCopy(PSMLElement element) {
    PSMLElement copy = new PSMLElement(element.getElement());
    for (String attribute : element.getElement().attributes()) {
      String value = element.getAttribute(attribute);
      if (value != null) {
        copy.setAttribute(attribute, value);
      }
    }
    for (PSMLNode node : element.getNodes()) {
      if (node instanceof PSMLElement child) {
        copy.addNode(deepCopy(child));
      } else if (node instanceof PSMLText text) {
        // Other node types are not copied.
        copy.addNode(new PSMLText(text.getText()));
      }
    }
    return copy;
  }

  /// A serialized chunk part and whether it is a structural boundary.
  ///
  /// Boundary parts, such as individual table row slices, start a new chunk so headers and rows are
  /// not mixed with content from another slice.
  private record ChunkPart(String text, boolean isolated) {
  }

  /// Separator levels used when recursively splitting oversized text.
  private enum SplitLevel {
    PARAGRAPH("\\n\\n+", "\n\n"),
    LINE("\\n", "\n"),
    /**
     * The lookbehind keeps the terminal punctuation on the sentence and splits only on the
     * whitespace after it.
     */
    SENTENCE("(?<=[.!?])\\s+", " "),
    /**
     * CHAR is never used with split; the caller handles it separately before reaching the regex.
     */
    CHAR("", "");

    final String regex;
    final String separator;

    SplitLevel(String regex, String separator) {
      this.regex = regex;
      this.separator = separator;
    }

    /// @return the next finer level of splitting.
    SplitLevel next() {
      int idx = ordinal() + 1;
      SplitLevel[] levels = values();
      // CHAR is the last level, so calling next on it keeps returning CHAR.
      return idx < levels.length ? levels[idx] : CHAR;
    }
  }

}
