/*
 * Holds the settings for creating a new PSML document (target folder, file name, document ID,
 * publication ID and title, description and type) and uses them to pick an unused auto-increment
 * number and the destination file. buildCreator fills an instance from the creation element of an
 * XML configuration through a SAX handler, or returns the defaults when the configuration is
 * empty. computeAutoNumbering must run before hasURI is used, because it stores the target URI's
 * scheme, host, port and path in fields that hasURI reads. It tries the saved counter plus one
 * first, then probes with doubling steps and a binary search, and each probe asks the database
 * whether that number's path, document ID or publication ID is already taken.
 * computeDestinationFile turns the chosen number into a File, and retrieveFolderContext matches
 * the folder context against a parent path.
 */
package com.obvavik.utils;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PSMLFileCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLFileCreator.class);
  /**
   * Matches a whole string that holds a brace pair whose content includes one of the listed
   * uppercase letters, with at most 50 characters on either side of that letter; for example the
   * default "{$ui.title}" has none of them and does not match, while "{N}" does.
   */
  private static final Pattern AUTO_INCREMENT = Pattern.compile(".*?\\{.{0,50}?([NPQKYMDW].{0,50}?)\\}.*?");

  // =============================================================================================
  // Folder information

  private String folderContext = null;
  private String folderPath = null;
  /**
   * Applied to the folder path when the folder element gives no transform attribute; hasURI and
   * computeDestinationFile both read it.
   */
  private String folderPathTransform = "charfolding,lowercase,underscore,trim";

  // =============================================================================================
  // Filename information

  private boolean filenameSpecified = false;
  /**
   * Kept as the file name pattern even when the config gives no value, but filenameSpecified then
   * stays false.
   */
  private String filenameValue = "{$ui.title}";
  private String filenameTransform = "charfolding,lowercase,underscore,trim";
  private boolean filenameEditable = true;

  // =============================================================================================
  // Document information

  private String documentTitle = null;
  private String documentDocid = null;
  private String publicationId = null;
  private String publicationType = null;
  private String documentDescription = null;

  // =============================================================================================
  // ID checking

  private String parentFolderScheme = null;      // Used to check unique IDs
  /**
   * These fields, like the scheme above, are set only by computeAutoNumbering and are read by
   * hasURI when it builds its queries.
   */
  private String parentFolderHostName = null;
  private Long parentFolderHostId = null;
  private Integer parentFolderPort = null;
  private String parentFolderPath = null;

  /**
   * Limit on doubling steps in findRange: after 21 taken probes (start+1, start+3, start+7, and so
   * on up to start+2097151) it throws instead of probing further.
   */
  private static final int MAX_COUNTER_INFINITE_LOOP = 20;

  private PSMLFileCreator() {

  }

  public String getDocumentID() {
    return this.documentDocid;
  }

  public String getPublicationId() {
    return this.publicationId;
  }

  public String getPublicationType() {
    return this.publicationType;
  }

  public String getDocumentDescription() {
    return this.documentDescription;
  }

  public String getDocumentTitle() {
    return this.documentTitle;
  }

  public String getFolderContext() {
    return this.folderContext;
  }

  public String getFolderPath() {
    return this.folderPath;
  }

  public static PSMLFileCreator buildDefaultCreator() {
    return new PSMLFileCreator();
  }

  public boolean isFilenameSpecified() {
    return this.filenameSpecified;
  }

  public boolean isFilenameEditable() {
    return this.filenameEditable;
  }

  public String getFilenameTransform() {
    return this.filenameTransform;
  }

  public String getFilenameValue() {
    return this.filenameValue;
  }

  /**
   * Joins the folder path and the file name with "/" so that a counter placeholder in either one
   * is detected; a null folder becomes an empty string, so "a" plus "{N}" is tested as "a/{N}".
   */
  public boolean hasAutoIncrementNumbering() {

    String fp = this.folderPath != null ? this.folderPath  : "";
    if (this.filenameValue != null) {
      fp += "/" + this.filenameValue;
    }

    return AUTO_INCREMENT.matcher(fp).matches();
  }

  public boolean hasAutoIncrementDocID() {

    if (this.documentDocid == null) return false;
    return AUTO_INCREMENT.matcher(this.documentDocid).matches();
  }

  public boolean hasAutoIncrementPublicationID() {

    if (this.publicationId == null) return false;
    return AUTO_INCREMENT.matcher(this.publicationId).matches();
  }

  /**
   * Needs a target whose host is not null. A saved counter of 0 or less, or no counter (-1), skips
   * the fast path. The result is not saved here; setAutonumbering writes the counter. Example:
   * with counter 5 and number 6 taken, it counts the URIs under the parent path, say 12, and
   * findRange starts probing from 13.
   */
  public int computeAutoNumbering(URI target, String format, Map<String, String> parameters, Date date,
          Database db)
                  throws ParseException, DatabaseException {

    this.parentFolderHostName = target.getHost().getName();
    this.parentFolderHostId = target.getHost().getId();
    this.parentFolderPath = target.getPath();
    this.parentFolderPort = target.getPort();
    this.parentFolderScheme = target.getScheme();

    // Try to increment saved counter
    int nb = getAutonumbering(target, format, db);
    if (nb > 0) {

      // Check if this number already exists
      boolean existingURI = hasURI(nb + 1, format, parameters, date, db);
      if (!existingURI) {
        return nb + 1;
      }
    }

    // Get the number of files having the same startpath
    nb = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHostName,
            this.parentFolderPort, this.parentFolderPath + "/%", "psml-" + format + "-");
    return findRange(nb, format, parameters, date, db);
  }

  /**
   * Probes start+1, start+3, start+7 and so on, doubling the step while numbers are taken. If the
   * first probe is free it is returned at once; otherwise the gap after the last taken probe is
   * searched. Example: start 10, 11 taken, 13 taken, 17 free gives binarySearch(14, 17).
   */
  private int findRange(int start, String format, Map<String, String> parameters, Date date, Database db)
          throws ParseException, DatabaseException {

    int counter = 0;
    int nb = start;
    int lastFailed = start;
    do {
      nb += Math.pow(2, counter);
      boolean existingURI = hasURI(nb, format, parameters, date, db);
      if (existingURI)
      {
        if (counter == MAX_COUNTER_INFINITE_LOOP) {
          LOGGER.error("Infinite loop when computing auto numbering for {} in {}!", format, this.parentFolderPath);
          throw new IllegalStateException("Infinite loop when computing auto numbering for " + format + " in " + this.parentFolderPath + "!");
        }
        lastFailed = nb;
        counter++;
      }
      else
      {
        if (counter == 0) {
          return nb;
        }
        else {
          // lastFailed + 1 is the first number not yet known to be taken, and nb is known to be
          // free, so the search range always ends on a free number.
          return binarySearch(lastFailed + 1, nb, format, parameters, date, db);
        }
      }
    } while (true);
  }

  /**
   * Treats end as free and returns the lowest number in [start, end] that hasURI reports free,
   * assuming that the taken numbers in the range come before the free ones. Example: (14, 17)
   * tests 15; if 15 is free it goes to (14, 15) and tests 14.
   */
  private int binarySearch(int start, int end, String format, Map<String, String> parameters, Date date, Database db)
          throws ParseException, DatabaseException {

    if (start == end) {
      return start;
    }

    if (start + 1 == end) {
      return !hasURI(start, format, parameters, date, db) ? start : end;
    }

    // Compute the average
    int middle = (start + end) / 2;
    boolean existingURI = hasURI(middle, format, parameters, date, db);
    if (!existingURI) {
      return binarySearch(start, middle, format, parameters, date, db);
    }
    else {
      return binarySearch(middle + 1, end, format, parameters, date, db);
    }
  }

  /**
   * Runs up to three checks in order: the path, then the document ID, then the publication ID. The
   * path check can only answer true, so when no path matches, control falls through to the ID
   * checks. Returns false when none of the three values has a counter placeholder.
   */
  private boolean hasURI(int nb, String format, Map<String, String> parameters, Date date, Database db)
          throws ParseException, DatabaseException {

    // Folder / File path
    if (hasAutoIncrementNumbering()) {
      String folderpath = this.folderPath;
      // An empty folder becomes "/" without going through toSQLLike; any other folder is first
      // made to begin and end with "/" so that it joins cleanly between the parent path and the
      // file name.
      if (folderpath == null || folderpath.isEmpty()) {
        folderpath = "/";
      }
      else {
        if (folderpath.charAt(folderpath.length() - 1) != '/') {
          folderpath += "/";
        }
        if (folderpath.charAt(0) != '/') {
          folderpath = "/" + folderpath;
        }
        folderpath = DynamicStrings.toSQLLike(folderpath, nb, this.folderPathTransform, true);
      }

      // With no file name pattern, any name ending in ".psml" inside the folder counts as taken.
      String filename = "%";
      if (this.filenameValue != null) {
        filename = DynamicStrings.toSQLLike(this.filenameValue, nb, this.filenameTransform, false);
      }
      filename += ".psml";

      String fullpath = this.parentFolderPath + folderpath + filename;
      int count = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHostName,
              this.parentFolderPort, fullpath, "psml-" + format + "-");
      // The document ID is checked here even when it has no placeholder, so a number whose path is
      // free still counts as taken if its processed document ID already exists on the host.
      if (count == 0 && this.documentDocid != null) {
        String docid = DynamicStrings.process(this.documentDocid, parameters, nb, date);
        final URI turi = DatabaseQuery.getUriByHostDocumentID(db, this.parentFolderHostName, docid);
        if (turi != null) count = 1;
      }
      if (count > 0) {
        return true;
      }
    }
    // Doc ID
    if (hasAutoIncrementDocID()) {
      String docid = DynamicStrings.process(this.documentDocid, parameters, nb, date);
      final URI uri = DatabaseQuery.getUriByHostDocumentID(db, this.parentFolderHostName, docid);
      return uri != null;
    }
    if (hasAutoIncrementPublicationID()) {
      String pubid = DynamicStrings.process(this.publicationId, parameters, nb, date);
      final Publication pub = DatabaseQuery.getPublicationByPublicationIDHost(db, pubid, this.parentFolderHostId);
      return pub != null;
    }
    return false;
  }

  /**
   * The folder gets a trailing slash but, unlike in hasURI, no leading one, and it resolves
   * relative to dadPath. Null transforms are passed as "". ".psml" is appended only when the name
   * lacks it, so "report" becomes "report.psml".
   */
  public File computeDestinationFile(int nb, String dadPath, String userFilename, Map<String, String> parameters, Date today)
          throws ParseException {

    // Folder path
    String folderpath = this.folderPath;
    if (folderpath == null || folderpath.isEmpty()) {
      folderpath = "";
    }
    else {
      if (folderpath.charAt(folderpath.length() - 1) != '/') {
        folderpath += "/";
      }
      folderpath = DynamicStrings.process(folderpath, parameters, nb, today);
      folderpath = FilenameTransform.transformPath(folderpath,
              this.folderPathTransform == null ? "" : this.folderPathTransform);
    }

    // Filename
    String filename;
    // The user's file name is used only when the config gave no value and did not turn editing
    // off; otherwise the configured pattern is filled in with nb and the date and then
    // transformed.
    if (!this.filenameSpecified && this.filenameEditable) {
      filename = userFilename;
      filename = RuleUtils.replaceNonFilenameChars(filename);
    }
    else {
      filename = DynamicStrings.process(this.filenameValue, parameters, nb, today);
      filename = FilenameTransform.transform(filename, this.filenameTransform == null ? "" : this.filenameTransform);
    }
    if (!filename.endsWith(".psml")) {
      filename += ".psml";
    }
    return new File(dadPath, RuleUtils.replaceNonFolderCharsKeepSlashes(folderpath) + filename);
  }

  /**
   * Reads the first value of the "ps-counter-" + format property. Returns -1 for a null URI or
   * format, or when no value is stored; a non-numeric value throws NumberFormatException.
   */
  public static int getAutonumbering(URI uri, String format, Database db) {

    if (uri == null || format == null) return -1;
    List<String> values = URIRule.getURIPropertyValues(uri, db, "ps-counter-" + format);
    return (values == null || values.isEmpty()) ? -1 : Integer.parseInt(values.iterator().next());
  }

  /**
   * Before writing the counter, it adds a history XLink dated with the URI's creation date if the
   * URI has none yet; the counter is then stored as the single value of the property.
   */
  public static void setAutonumbering(URI uri, String format, int number, Member author, Database db)
          throws DatabaseException {

    if (uri == null || format == null) return;

    // Check if there is at least one history record
    final XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl == null)
      URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);

    // Set counter
    URIRule.setURIProperty(uri, db, "ps-counter-" + format, Collections.singletonList(String.valueOf(number)));
  }

  /**
   * Resolves the folder context against parentPath in four cases, depending on whether the context
   * starts with "/" and whether it holds "*". An empty context returns parentPath unchanged, and
   * null means the parent path does not fit the context.
   */
  public String retrieveFolderContext(String parentPath, String groupname) {
    // Consider relative path to be relative parent
    if (Strings.isEmpty(this.folderContext)) return parentPath;

    // First the case when there is no * sign in the folder
    if (this.folderContext.indexOf('*') == -1) {
      // Relative folder path
      if (this.folderContext.charAt(0) == '/') {
        // parentPath is ignored here; for group "a-b" and context "/x" the result is the site
        // prefix followed by "/a/b/x".
        return GlobalSettings.getSitePrefix() + "/" + groupname.replace('-', '/') + this.folderContext;
      }
      // Partial folder path
      else {
        // This is a plain substring search rather than a match on path elements; parent "/a/b/c/d"
        // with context "b/c" gives "/a/b/c", cut after the first occurrence.
        final int position = parentPath.indexOf(this.folderContext);
        if (position == -1) return null;
        return parentPath.substring(0, position + this.folderContext.length());
      }
    }
    // Then the case when there are * signs in the folder
    else {
      // Relative folder path
      if (this.folderContext.charAt(0) == '/') {
        // Check that it matches the parent path
        final String context = GlobalSettings.getSitePrefix() + "/" + groupname.replace('-', '/') + this.folderContext;
        String[] contextElements = context.split("/");
        final String[] destinationElements = parentPath.split("/");
        if (contextElements.length > destinationElements.length) return null;
        String finalpath = "";
        for (int i = 0; i < destinationElements.length; i++) {
          if (i >= contextElements.length) {
            // Once every context element has matched, the remaining deeper parent elements are
            // dropped.
            return finalpath;
          }
          if (!destinationElements[i].equals(contextElements[i]) && !"*".equals(contextElements[i]))
            return null;
          else if (i > 0) {
            finalpath += "/" + destinationElements[i];
          }
        }
        return finalpath;
      }
      // Partial folder path
      else {
        // If the path starts with an element of the partial path, we add the all the remaining
        // matching elements, otherwise the path is incorrect
        final String[] contextElements = this.folderContext.split("/");
        final String[] destinationElements = parentPath.split("/");

        // Loop from bottom
        int matchingIndex = -1;
        int contextIndex = -1;
        for (int destinationIndex = destinationElements.length - 1; destinationIndex >= 0; destinationIndex--) {

          // If there is a discrepency on the context path, we start again from bottom of the context path
          if (contextIndex >= 0 && !destinationElements[destinationIndex].equals(contextElements[contextIndex]) &&
                  !"*".equals(contextElements[contextIndex])) {
            contextIndex = -1;
          }

          // We start checking when we reach the bottom of the context path
          // It is also possible that we have reached an * on a previous iteration
          if (contextIndex < 0 &&
                  (destinationElements[destinationIndex].equals(contextElements[contextElements.length - 1]) ||
                          "*".equals(contextElements[contextElements.length - 1]))) {
            // This runs after the reset above, so the same element that broke a match can start a
            // new one.
            contextIndex = contextElements.length - 1;
          }

          if (contextIndex == 0) {
            // contextIndex 0 is reached at the shallowest matched element, so adding the context
            // length minus one gives the parent index of the context's last element.
            matchingIndex = destinationIndex + contextElements.length - 1;
            break;
          }
          // If we have matched at least one element of the context, every following * element is skipped
          else if (contextIndex >= 0) {
            contextIndex--;
          }
        }
        if (matchingIndex == -1)
          return null;
        else {
          String matchingPath = "";
          for (int i = 1; i <= matchingIndex; i++) {
            matchingPath += "/" + destinationElements[i];
          }
          return matchingPath;
        }
      }
    }
  }

  /**
   * The config is parsed as UTF-8. The handler creates a new creator for each creation element, so
   * the last one wins, and the result is null if the XML has no creation element at all.
   */
  public static PSMLFileCreator buildCreator(String documentConfig)
          throws FoundationException {

    if (Strings.isEmpty(documentConfig)) return buildDefaultCreator();

    final DocumentConfigParser parser = new DocumentConfigParser();
    XMLHelpers.parse(new ByteArrayInputStream(documentConfig.getBytes(StandardCharsets.UTF_8)), parser);
    return parser.getCreator();
  }

  /**
   * Reads attributes only between the start and end of a creation element; folder, document and
   * filename elements outside it are ignored.
   */
  private static class DocumentConfigParser
  extends DefaultHandler {

    private boolean inCreation = false;
    private PSMLFileCreator creator = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
      if ("creation".equals(localName)) {
        this.inCreation = true;
        this.creator = new PSMLFileCreator();
      }
      else if (this.inCreation && this.creator != null) {
        if ("folder".equals(localName)) {
          // Unlike the transform, a missing context or path attribute overwrites the field with
          // null.
          this.creator.folderContext = attributes.getValue("context");
          this.creator.folderPath = attributes.getValue("path");
          final String t = attributes.getValue("transform");
          if (t != null) this.creator.folderPathTransform = t;
        }
        else if ("document".equals(localName)) {
          this.creator.documentDocid = attributes.getValue("docid");
          this.creator.documentTitle = attributes.getValue("title");
          this.creator.documentDescription = attributes.getValue("description");
          this.creator.publicationId = attributes.getValue("publicationid");
          this.creator.publicationType = attributes.getValue("publicationtype");
        }
        else if ("filename".equals(localName)) {
          final String t = attributes.getValue("transform");
          if (t != null) this.creator.filenameTransform = t;

          final String v = attributes.getValue("value");
          // filenameSpecified only records whether a value attribute is present; without one the
          // default pattern stays.
          this.creator.filenameSpecified = v != null;
          if (v != null) this.creator.filenameValue = v;

          final String e = attributes.getValue("editable");
          // Any value other than exactly "true", such as "yes", turns editing off.
          if (e != null) this.creator.filenameEditable = "true".equals(e);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
      if ("creation".equals(localName)) {
        this.inCreation = false;
      }
    }

    public PSMLFileCreator getCreator() {
      return this.creator;
    }
  }
}
