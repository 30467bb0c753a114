package com.obvavik.ai.embedding;

import com.obvavik.ai.util.Help;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A detached reference to an article in the help folder.
 *
 * <p>Unlike {@link PSMLDocumentReference}, this class does not depend on the database because
 * it just makes use of files from the help folder.
 */
public final class HelpArticleReference implements Embeddable {

  /** Path relative to the help folder. */
  private final Path path;

  /** Display title extracted from the article. */
  private String title = "";

  /** Last modification time of the resolved file. */
  private long lastModified = 0L;

  /** Logical document type of the article. */
  private String documentType = "help";

  /**
   * Creates a help article reference for the specified relative path.
   *
   * @param path the article path relative to the help folder
   */
  public HelpArticleReference(Path path) {
    this.path = path;
  }

  /**
   * Creates a help article reference for the specified relative path and timestamp.
   *
   * @param path         the article path relative to the help folder
   * @param lastModified the last modification time
   */
  public HelpArticleReference(Path path, long lastModified) {
    this.path = path;
    this.lastModified = lastModified;
  }

  @Override
  public boolean isHelp() {
    return true;
  }

  @Override
  public String getPath() {
    // The separator is normalised to '/' so the stored path and the derived ids match on every
    // platform.
    return this.path.toString().replace(this.path.getFileSystem().getSeparator(), "/");
  }

  @Override
  public @Nullable Long getUriid() {
    return null;
  }

  @Override
  public Long getGroupid() {
    // A fixed group id of -1 together with the "-help" group name marks help articles apart from
    // real groups.
    return -1L;
  }

  @Override
  public String getGroupName() {
    return "-help";
  }

  @Override
  public String getDocumentTitle() {
    return this.title;
  }

  @Override
  public String getDocumentType() {
    return this.documentType;
  }

  @Override
  public @Nullable Reader resolve() throws EmbeddingException {
    try {
      Path p = Help.getHelpRoot().resolve(this.path);
      // Returning null for a missing file or non-file path makes the service remove the article's
      // embeddings.
      if (!Files.exists(p) || !Files.isRegularFile(p)) return null;
      // The timestamp and title are refreshed on each resolve, so the getters reflect the file
      // only after resolve has been called.
      this.lastModified = p.toFile().lastModified();
      loadTitleAndType(p);
      return Files.newBufferedReader(p);
    } catch (IOException ex) {
      throw new EmbeddingException("Unable to read content of help article", ex);
    }
  }

  @Override
  public String toString() {
    return "help@" + getPath();
  }

  @Override
  public LocalDateTime getLastModified() {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.lastModified), ZoneOffset.UTC);
  }

  /**
   * Extracts the article display title and document type from the PSML header of the article itself.
   *
   * @param path the resolved article path
   */
  private void loadTitleAndType(Path path) {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // DTDs and external entities are switched off so parsing the article cannot load outside
    // resources.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
      XMLEventReader reader = factory.createXMLEventReader(in);
      boolean inDisplayTitle = false;
      StringBuilder text = new StringBuilder();
      while (reader.hasNext()) {
        XMLEvent ev = reader.nextEvent();
        if (ev.isStartElement()) {
          StartElement start = ev.asStartElement();
          String local = start.getName().getLocalPart();
          if ("displaytitle".equals(local)) {
            inDisplayTitle = true;
            // If several displaytitle elements appear, the text is cleared at each start and the
            // last one wins.
            text.setLength(0);
          }
          // The document type comes from the documenttype attribute of a uri element; without it
          // the value stays "help".
          if ("uri".equals(local)) {
            Attribute attribute = start.getAttributeByName(new QName("documenttype"));
            if (attribute != null) {
              this.documentType = attribute.getValue();
            }
          }
        } else if (ev.isCharacters() && inDisplayTitle) {
          Characters ch = ev.asCharacters();
          if (!ch.isIgnorableWhiteSpace()) {
            text.append(ch.getData());
          }
        } else if (ev.isEndElement() && inDisplayTitle) {
          String local = ev.asEndElement().getName().getLocalPart();
          if ("displaytitle".equals(local)) {
            this.title = text.toString();
          }
        }
      }
    } catch (XMLStreamException | IOException ex) {
      // Errors are only logged, so an unreadable header leaves the previous title and type and
      // does not block embedding.
      LoggerFactory.getLogger(HelpArticleReference.class).error("Unable to extract title and type from help article {}", path, ex);
    }
  }

}
