// Small replacement of an outside library (psml diff), written from its callers.
package org.obvavik.psml.diff;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.util.ExtendedWhitespaceStripper;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.xml.XMLToken;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;

/**
 * Compares two PSML contents word by word.
 *
 * <p>The result is the first content with the text it adds to the second in <code>&lt;ins&gt;</code>
 * and the text of the second it lacks in <code>&lt;del&gt;</code>; the elements of the second only
 * are left out (their text stays, deleted).
 */
public final class PSMLDiffer {

  /** The most work a diff may take: the product of the numbers of tokens. */
  private final int maxEvents;

  /**
   * @param maxEvents The most work a diff may take (the product of the numbers of tokens).
   */
  public PSMLDiffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * @param xml  The PSML written with its differences.
   * @param base The PSML it is compared with.
   * @param out  Where the result goes.
   * @throws DiffException If either is not XML or they are too large to compare.
   * @throws IOException   If they cannot be read or the result written.
   */
  public void diff(Reader xml, Reader base, Writer out) throws DiffException, IOException {
    Sequence to = load(xml);
    Sequence from = load(base);
    if ((long) to.size() * from.size() > this.maxEvents) {
      throw new DiffException("Too large to compare: " + from.size() + " by " + to.size() + " tokens");
    }
    XMLWriter writer = new XMLWriterNSImpl(out);
    to.getNamespaces().getPrefixes().forEach(writer::setPrefixMapping);
    Output output = new Output(writer);
    try {
      new KumarRanganAlgorithm<XMLToken>().diff(from.tokens(), to.tokens(), output);
      output.flush();
    } catch (UncheckedIOException ex) {
      throw ex.getCause();
    }
    writer.flush();
  }

  private static Sequence load(Reader reader) throws DiffException, IOException {
    StringWriter xml = new StringWriter();
    reader.transferTo(xml);
    ExtendedWhitespaceStripper stripper = new ExtendedWhitespaceStripper();
    stripper.setAlwaysIgnore("fragment", "table", "row", "list", "nlist");
    stripper.setMaybeIgnore("item", "block", "cell", "hcell");
    return stripper.process(new SAXLoader().load(xml.toString()));
  }

  /** Writes the tokens of the first content, marking the text inserted and deleted. */
  private static final class Output implements DiffHandler<XMLToken> {

    private final XMLWriter xml;

    /** Deleted text not written yet: it waits for the next token of the first content. */
    private final StringBuilder deleted = new StringBuilder();

    /** Whether an <code>ins</code> element is open. */
    private boolean inserting;

    Output(XMLWriter xml) {
      this.xml = xml;
    }

    @Override
    public void handle(Operator operator, XMLToken token) {
      try {
        if (operator == Operator.DEL) {
          if (token.type() == XMLToken.Type.TEXT) this.deleted.append(token.value());
          return;
        }
        switch (token.type()) {
          case ATTRIBUTE -> this.xml.attribute(token.namespaceURI(), token.name(), token.value());
          case START_ELEMENT -> {
            flush();
            this.xml.openElement(token.namespaceURI(), token.name(), false);
          }
          case END_ELEMENT -> {
            flush();
            this.xml.closeElement();
          }
          case TEXT -> {
            boolean insert = operator == Operator.INS;
            if (!this.deleted.isEmpty() || this.inserting != insert) flush();
            if (insert && !this.inserting) {
              this.xml.openElement("ins", false);
              this.inserting = true;
            }
            this.xml.writeText(token.value());
          }
        }
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }

    /** Closes the inserted text and writes the deleted text. */
    void flush() throws IOException {
      if (this.inserting) {
        this.xml.closeElement();
        this.inserting = false;
      }
      if (!this.deleted.isEmpty()) {
        this.xml.element("del", this.deleted.toString());
        this.deleted.setLength(0);
      }
    }
  }

}
