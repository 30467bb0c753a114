package com.obvavik.search.flint;

import com.obvavik.common.io.TemplateFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The analyzers of the indexes, one for each template (the project whose template a group uses).
 *
 * <p>The text of the title and content fields is split into words; the fields that the
 * template's <code>index/fields.xml</code> marks <code>&lt;field name="..." tokenize="true"/&gt;</code>
 * too; any other field is kept whole, so that it matches its exact value.
 */
public final class IndexAnalyzers {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyzers.class);

  /** The fields always split into words. */
  private static final Set<String> TEXT = Set.of(IndexMaster.TITLE, IndexMaster.CONTENT);

  /** The analyzers by template name ("" for the default template). */
  private static final Map<String, Analyzer> CACHE = new ConcurrentHashMap<>();

  private IndexAnalyzers() {
  }

  /**
   * @param owner The name of the template, <code>null</code> for the default.
   * @return The analyzer of the indexes of the groups using that template.
   */
  public static Analyzer getAnalyzer(String owner) {
    // A null template is stored as "" because ConcurrentHashMap rejects null keys. computeIfAbsent
    // loads each template's analyzer once and caches it until clearCachedAnalyzer.
    return CACHE.computeIfAbsent(owner != null ? owner : "", IndexAnalyzers::load);
  }

  /**
   * Forgets the analyzer of a template, after its index fields changed.
   *
   * @param owner The name of the template.
   */
  public static void clearCachedAnalyzer(String owner) {
    CACHE.remove(owner != null ? owner : "");
  }

  private static Analyzer load(String owner) {
    Set<String> words = new HashSet<>(TEXT);
    // The "" key goes back to null for the default template's files.
    File fields = new TemplateFiles(owner.isEmpty() ? null : owner).findFile("index/fields.xml");
    if (fields != null) {
      try (InputStream in = new FileInputStream(fields)) {
        XMLStreamReader xml = XMLInputFactory.newFactory().createXMLStreamReader(in);
        while (xml.hasNext()) {
          // Only field elements whose tokenize attribute is exactly "true" are split into words.
          if (xml.next() == XMLStreamReader.START_ELEMENT && "field".equals(xml.getLocalName())
              && "true".equals(xml.getAttributeValue(null, "tokenize"))) {
            words.add(xml.getAttributeValue(null, "name"));
          }
        }
      } catch (IOException | XMLStreamException ex) {
        // If the file cannot be read, the fields read so far and the title and content fields are
        // kept. That analyzer stays cached until clearCachedAnalyzer.
        LOGGER.error("Unable to read index fields {}", fields, ex);
      }
    }
    Analyzer standard = new StandardAnalyzer();
    Analyzer whole = new Analyzer() {
      @Override
      protected TokenStreamComponents createComponents(String field) {
        return new TokenStreamComponents(new WholeTokenizer());
      }
    };
    // Components are reused per field because each field can use a different analyzer.
    return new DelegatingAnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
      @Override
      protected Analyzer getWrappedAnalyzer(String field) {
        // The field set is fixed when the analyzer is built. A later change to fields.xml takes
        // effect only after clearCachedAnalyzer.
        return words.contains(field) ? standard : whole;
      }
    };
  }

  /**
   * Gives the whole text as one term.
   */
  private static final class WholeTokenizer extends Tokenizer {

    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);

    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);

    private boolean done;

    @Override
    public boolean incrementToken() throws IOException {
      if (this.done) return false;
      // clearAttributes empties the term before this value's text is appended.
      clearAttributes();
      this.done = true;
      char[] buffer = new char[256];
      // The whole value is read in chunks of up to 256 characters, so a long value is still one
      // term.
      for (int n = this.input.read(buffer); n != -1; n = this.input.read(buffer)) this.term.append(new String(buffer, 0, n));
      // correctOffset maps the offsets back through any character filters.
      this.offset.setOffset(correctOffset(0), correctOffset(this.term.length()));
      // An empty value gives no token at all.
      return this.term.length() > 0;
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      // done is cleared so the tokenizer can be reused for the next value.
      this.done = false;
    }
  }

}
