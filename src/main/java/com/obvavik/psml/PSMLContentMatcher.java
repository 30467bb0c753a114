package com.obvavik.psml;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.utils.ContentMatcher;
import com.obvavik.utils.MatchOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Provides PSML capability to find/match content using %ContentMatcher%.
 *
 * <p>Using a PSML fragment and the content to search and replace in, this class
 * uses {@link ContentMatcher} to extract and replace content.
 *
 * While {@link ContentMatcher} is designed with a specific PSML structure and context in mind,
 * it is up to the application to find a context appropriate source/block of content to match against
 * and replace. For PSML documents, we assume anything within the paragraph level would be "fair-game"
 * for matching, so we extract all the text in each paragraph level and match that.
 *
 */
public final class PSMLContentMatcher {

  /**
   * The term/content to search for using {@link ContentMatcher}
   */
  private final String term;

  /**
   * The statuses that mark the document as locked/readonly.
   */
  private List<String> lockedStatuses = Collections.emptyList();

  /**
   * Search options to pass to {@link ContentMatcher}
   */
  MatchOptions options = MatchOptions.exactMatch();

  /**
   * Captures the match and replace status in a specific fragment
   */
  public static final class PSMLContentMatch {
    /**
     * Identifies the document by the uriid given to the matcher; it is not checked against the
     * content.
     */
    private final long uriid;
    private final String fragment;
    private final String content;
    private final List<String> extracts;
    private final int count;
    /**
     * Stays null when no locator element names this fragment.
     */
    private String modified;
    private boolean editable = true;

    /**
     * The extracts list is stored as passed, not copied; only its first entry is ever exposed.
     */
    public PSMLContentMatch(long uriid, String fragment, String content, int count, List<String>extracts) {
      this.uriid = uriid;
      this.fragment = fragment;
      this.content = content;
      this.count = count;
      this.extracts = extracts;
    }

    public void setModified(String modified) {
      this.modified = modified;
    }

    public void setEditable(boolean editable) {
      this.editable = editable;
    }

    public String getModified() {
      return modified;
    }

    public long getUriid() {
      return uriid;
    }

    public String getFragment() {
      return fragment;
    }

    public String getContent() {
      return content;
    }

    public boolean isEditable() {
      return editable;
    }

    /**
     * One extract is collected per matching block, so this returns the extract from the first
     * block that matched.
     */
    public String getExtract() {
      return !extracts.isEmpty() ? extracts.get(0) : null;
    }

    public int getCount() {
      return count;
    }

    @Override
    public String toString() {
      // Count is the number of match locations across all blocks of the fragment, not the number
      // of extracts.
      return "PSMLContentMatch{" + uriid + ":" + fragment + "(" + getCount() + ")=" + content + "}";
    }
  }

  /**
   * We track the highest level of content blocks in paragraphs. Boxes or tots are included in the paragraphs.
   * This is aligned to {@link ContentMatcher} basic structure which assumes matches each "block"
   * to find matching locations/indexes.
   */
  private static enum PSMLBlock {
    /**
     * PROPERTY is never returned by getBlock, so property text only counts when it sits inside
     * another block such as value.
     */
    BLOCK, PARA, CELL, VALUE, PROPERTY, HEADING, LIST_ITEM;
  }

  /**
   * Creates a new instance of this PSML-aware matcher
   *
   * @param term the term to search for
   */
  public PSMLContentMatcher(String term) {
    this.term = term;
  }

  public void setOptions(MatchOptions options) {
    this.options = options;
  }

  /**
   * Find all matches in the uri given
   *
   * @param db    the database to load content identified by uriid
   * @param group the group the uri belongs to, used to resolve reference URIs in content
   * @param uri   the uri to list/find matches in
   *
   * @return a list of matches found
   */
  public List<PSMLContentMatch> listMatches(Database db, Group group, URI uri) throws URIException, IOException {
    // PSML format is requested so that locator, fragment, section and document elements appear for
    // collectMatches to read.
    var resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(true);
    try (InputStream content = resolver.getContent(db)) {
      return this.listMatches(content, uri.getId());
    }
  }

  /**
   * Load lock statuses from the group properties (if any)
   *
   * @param db    the database to load group properties
   * @param group the group to resolve which properties to load from
   */
  public void loadLockStatuses(Database db, Group group) {
    try {
      var properties = GroupProperties.get(db, group);
      // An empty property splits into a single empty string, so a document whose status is an
      // empty string would count as locked.
      String statuses = properties.getProperty("documentStatusLocked", "");
      lockedStatuses = Arrays.stream(statuses.split(",")).collect(Collectors.toList());
    } catch (QueryFailedException | IOException ex) {
      // Failing to read group properties clears any previously loaded statuses, so no document is
      // treated as locked by status.
      this.lockedStatuses = Collections.emptyList();
    }
  }

  /**
   * Find all matches in the stream/content given
   *
   * @param content the stream of content to find matches in
   * @param uriid   the uriid or metadata for the given content
   *
   * @return a list of match/result per fragment found
   */
  public List<PSMLContentMatch> listMatches(InputStream content, long uriid) {
    List<PSMLContentMatch> matches = new ArrayList<>();
    this.collectMatches(content, uriid, matches);
    return matches;
  }

  /**
   * Find all matches in the stream/content given and collect results into <param>matches</param>
   * passed in.
   *
   * @param content the stream of content to find matches in
   * @param uriid   the uriid or metadata for the given content
   *
   * @param matches the output list of matches found in the given content
   */
  private void collectMatches(InputStream content, long uriid, List<PSMLContentMatch> matches) {

    // Create a list of events to re-produce the contents per fragment.
    // While the workflow is fragment based, the [pseudo] mark-up to what within the fragment
    // needs to be re-worked on.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Coalescing joins adjacent text into one event, so a term cannot be split across several
    // character events inside a block.
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    // External entities are not resolved, so documents cannot pull outside content into the match
    // text.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);

    var matcher = new ContentMatcher(this.term, this.options);

    try {
      XMLEventReader xml = factory.createXMLEventReader(content);

      // The list of events to capture the media blocks
      List<XMLEvent> events = new ArrayList<>();

      Map<String, String> lastModified = new HashMap<>();

      // A fragment's start event is added when it is seen, because inFragment is set before the
      // append at the end of the loop.
      boolean inFragment = false;
      boolean readonlyDocument = false;
      // Sections are not tracked as nested; the first section end resets the flag for the rest of
      // the document.
      boolean readonlySection = false;
      String fragmentId = null;
      while (xml.hasNext()) {
        XMLEvent event = xml.nextEvent();

        if (event.isStartElement()) {
          StartElement start = event.asStartElement();
          if (isElement(start.getName(), "locator")) {
            var fragment = PSMLContentMatcher.getAttribute(start, "fragment");
            var modified = PSMLContentMatcher.getAttribute(start, "modified");
            // Locators must come before their fragment, since the map is read when the fragment
            // closes.
            lastModified.put(fragment, modified);
          } else if (isElement(start.getName(), "fragment")) {
            inFragment = true;
            fragmentId = PSMLContentMatcher.getAttribute(event.asStartElement(), "id");
          } else if (isElement(start.getName(), "section")) {
            // Only edit="false" marks a section read-only; a missing attribute leaves it editable.
            readonlySection = "false".equals(PSMLContentMatcher.getAttribute(event.asStartElement(), "edit"));
          } else if (isElement(start.getName(), "document")) {
            var status = PSMLContentMatcher.getAttribute(event.asStartElement(), "status");
            boolean isLocked = status != null && this.lockedStatuses.contains(status);
            boolean isReadonly = "false".equals(PSMLContentMatcher.getAttribute(event.asStartElement(), "edit"));
            // Set once from the document element and kept for every fragment that follows.
            readonlyDocument = isReadonly || isLocked;
          }
        } else if (event.isEndElement()) {
          if (isElement(event.asEndElement().getName(), "fragment")) {
            inFragment = false;
            // The end event is added by hand because inFragment is already false, so the append at
            // the bottom of the loop is skipped for it.
            events.add(event);
            // Note we already added the event, so it can be processed correctly as end of the fragment
            PSMLContentMatch match = this.processFragment(events, matcher, uriid, fragmentId);
            if (match != null) {
              match.setModified(lastModified.get(fragmentId));
              if (readonlyDocument || readonlySection) {
                match.setEditable(false);
              }
              matches.add(match);
            }
            // Events are cleared even when nothing matched, so each fragment is matched on its
            // own.
            events.clear();
          } else if (isElement(event.asEndElement().getName(), "section")) {
            readonlySection = false;
          }

        }

        // if in media fragment, add this event to the list of events for matching
        if (inFragment) {
          // Events outside fragments, such as locators, are never buffered.
          events.add(event);
        }

      }
    } catch (XMLStreamException ignored) {
      // Stop reading; matches collected so far are kept
    }
  }

  /**
   * Checks whether a block parent is based on the name and optional parent given.
   *
   * The check is simply to get the top-most parent in some block, as in we allow any block
   * down to the paragraph.
   *
   * @param name      the current XML element to check for if it maps to a
   *                  {@link PSMLBlock} block element
   * @param current   the current/last known block or null if no known restrictions
   *
   * @return the block matching the name, or the <param>current</param> block if the name isn't a block
   */
  private static PSMLBlock getBlock(QName name, PSMLBlock current) {
    // Fixed blocks: these can be nested
    if ("block".equals(name.getLocalPart()))
      return PSMLBlock.BLOCK;
    // Only the first block entered counts; nested blocks keep the outer one because findLocations
    // passes current and only resets it on the matching end tag.
    if ("para".equals(name.getLocalPart()))
      return PSMLBlock.PARA;
    if ("cell".equals(name.getLocalPart()))
      return PSMLBlock.CELL;
    if ("heading".equals(name.getLocalPart()))
      return PSMLBlock.HEADING;
    if ("item".equals(name.getLocalPart()))
      return PSMLBlock.LIST_ITEM;
    if ("value".equals(name.getLocalPart()))
      return PSMLBlock.VALUE;
    // Unknown elements such as inline markup keep the current block, so their text joins the
    // enclosing block's text.
    return current;
  }

  /**
   * Shortcut to check if the element name is the same as the tag name given
   * for a specific element event.
   *
   * @param name              the name of the element in the event, e.g, <sup>*:fragment</sup> where * is
   *                          any namespace
   * @param localName         the tag name to match against, e.g, <sup>bookmark</sup>, any namespace would match
   *                          against this.
   *
   * @return true if the element name is the same as the localName regardless of its namespace
   */
  private boolean isElement(QName name, String localName) {
    // The namespace is ignored, so an element with this local name in any namespace matches.
    return localName.equals(name.getLocalPart());
  }

  private static PSMLBlock getBlock(QName name) {
    return getBlock(name, null);
  }

  /**
   * Get the attribute in the given start element with the local name provided.
   *
   * The local name does not consider the element name (tag) as it only considers the name of the
   * attribute, so not fully qualified.
   *
   * @param element   the start element that has the attributes
   * @param localName the name of the attribute
   * @return the attribute string if found, or null if no attribute without namespace exists in the
   *         start element with the local name provided
   */
  private static String getAttribute(StartElement element, String localName) {
    // Builds a QName with no namespace, so a prefixed attribute with the same local name is not
    // found.
    var attribute = element.getAttributeByName(new QName(localName));
    return attribute != null ? attribute.getValue() : null;
  }

  /**
   * Find the content matches for the given fragment and its contents in the given event list using
   * the <param>matcher</param> found.
   *
   * We find all the text within each element to first identify matches, then if there are any changes,
   * we regenerate the xml content with the changes for easier display to the end-user.
   *
   * @param events      the events to build the content from and match/replace against
   * @param matcher     the match definition to find matches
   * @param uriid       the media uri id
   * @param fragment    the media fragment id
   *
   * @return the metadata pointing to where the replacement is needed,
   *         or null if no changes are made
   */
  private PSMLContentMatch processFragment(List<XMLEvent> events, ContentMatcher matcher, long uriid, String fragment) throws XMLStreamException {
    List<String> extracts = new ArrayList<>();
    // Locations use one running character index across all text in the fragment, including text
    // outside blocks.
    List<ContentMatcher.MatchLocation> locations = this.findLocations(events, matcher, extracts);
    if (!locations.isEmpty()) {
      // Now we modify the input to capture the changes and return as string
      // and we collect all the original match locations
      String content = this.mark(events, locations);
      return new PSMLContentMatch(uriid, fragment, content, locations.size(), extracts);
    }
    return null;
  }

  /**
   * Find the content locations where a change is needed for the given fragment and its contents
   * in the given event list using the <param>matcher</param> found.
   *
   * We find all the text within each element to first identify matches, then if there are any changes,
   * save the details needed to re-generate the original content but with the matches instead.
   *
   * @param events      the events to build the content from and match/replace against
   * @param matcher     the match definition to find matches
   *
   * @return the locations where the replacement is needed,
   *         or an empty list if there are no matches
   */
  private List<ContentMatcher.MatchLocation> findLocations(List<XMLEvent> events, ContentMatcher matcher, List<String> extracts) {
    PSMLBlock current = null;
    StringBuilder buffer = new StringBuilder();
    List<ContentMatcher.MatchLocation> locations = new ArrayList<>();
    // Offset counts every character event in the fragment in order, so it must stay in step with
    // the offset in mark.
    int offset = 0;
    for (XMLEvent event : events) {
      if (event.isStartElement()) {
        StartElement start = event.asStartElement();
        // Once a block is open, inner block elements do not replace it, so nested paragraphs are
        // matched together with their parent.
        current = getBlock(start.getName(), current);
      } else if (event.isCharacters()) {
        String text = event.asCharacters().getData();
        if (current != null) {
          // We collect the text for matches
          buffer.append(text);
        } else {
          // we skip this from being considered as it does not show up to the end-user
          // but we need to account for this in the offset positions
          offset += text.length();
        }
      } else if (event.isEndElement()) {
        EndElement end = event.asEndElement();
        // Closes the block only when the end tag is the same kind; an inner element of that kind
        // closing first ends the outer block early.
        if (current == getBlock(end.getName())) {
          // Capture all the text locations where the change needs to be made (so a load of text
          // is not needed and modification stays within the locations).
          var text = buffer.toString();
          // Whitespace between blocks arrives with current null and only moves the offset forward.
          current = null;
          buffer.setLength(0);
          if (matcher.hasMatch(text)) {
            // The 100 is passed to getResult together with the text of this block.
            ContentMatcher.MatchResult result = matcher.getResult(text, 100);
            // collect the modified locations, but always offset when passed in
            for (ContentMatcher.MatchLocation location : result.locations()) {
              // Moves block-relative positions to the fragment index; for example, a match at 3 in
              // a block after 40 earlier characters becomes 43.
              locations.add(location.offset(offset));
            }
            extracts.add(result.extract());
          }
          // Added after the block is processed, so the next block's locations start after this
          // block's text.
          offset += text.length();
        }
      }
    }

    return locations;
  }

  /**
   * Mark down each of the locations within the events retaining its XML start/end and attributes
   *
   * @param events      the events to use for regeneration/marking
   * @param locations   the locations to mark on
   *
   * @return the string representing the events but with marks for each changes in each fragment
   *
   * @throws XMLStreamException for issues in writing the XML
   */
  private String mark(List<XMLEvent> events, List<ContentMatcher.MatchLocation> locations) throws XMLStreamException {
    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    StringWriter out = new StringWriter();
    XMLStreamWriter xml = factory.createXMLStreamWriter(out);

    // Writes down event details with <mark> elements where each location is detected
    // assumes locations are in order with no overlaps.
    int offset = 0;
    // Tracks open elements so a mark knows its enclosing element.
    var context = new Stack<StartElement>();
    for (XMLEvent event : events) {
      if (event.isCharacters()) {
        String text = event.asCharacters().getData();

        // matching as continuous and increments, so the ContentMatcher uses as is
        int upto = 0;
        for (ContentMatcher.MatchLocation location : locations) {
          // Every location is checked against every text event; upto assumes locations come sorted
          // with no overlaps.
          if (location.inRange(text, offset)) {
            // NOTE: content matcher uses continuous index, but for text, make it relative
            location = location.offset(-offset);
            if (location.getStart() > upto) {
              // Writes the unmarked text between the previous mark and this one.
              xml.writeCharacters(text.substring(upto, location.getStart()));
            }
            xml.writeStartElement("mark");
            // A match running past the end of this text event is cut off here, and the rest is
            // marked in the next text event.
            var mark = location.substring(text);
            // context.peek() throws on an empty stack; text in the events always follows the
            // fragment start, so the stack is not empty there.
            boolean isXref  = context.peek() != null && context.peek().getName().getLocalPart().equals("xref");
            if (mark.length() < location.length() || isXref) {
              // The mark doesn't cover the whole match or sits within a cross-reference
              xml.writeAttribute("partial", "true");
            }
            xml.writeCharacters(mark);
            xml.writeEndElement();
            // Can exceed the text length for a cut-off match, which then skips the leftover write
            // below.
            upto = location.getEnd();
          }
        }

        // Complete processing text leftovers (if any found)
        if (upto < text.length()) {
          xml.writeCharacters(text.substring(upto));
        }

        // Counts the text as read, not as written, so marks do not shift later positions.
        offset += text.length();
      } else if (event.isStartElement()) {
        var start = event.asStartElement();
        context.push(start);
        // Namespaces are dropped; elements and attributes are written by local name only.
        xml.writeStartElement(start.getName().getLocalPart());
        var i = start.getAttributes();
        while (i.hasNext()) {
          var attribute = i.next();
          xml.writeAttribute(attribute.getName().getLocalPart(), attribute.getValue());
        }
      } else if (event.isEndElement()) {
        context.pop();
        xml.writeEndElement();
      }
    }
    // No document end is written; the result is the fragment's XML without a declaration.
    xml.flush();
    return out.toString();
  }
}
