package com.obvavik.load;

import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.utils.PatternResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file or folder in a loading zone, with its zone-relative path, media type and string
 * attributes. Equality and hash code use only the path, so the path must be non-null before the
 * object is compared or stored in a hashed collection.
 */
public final class IncomingFile implements UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingFile.class);

  /**
   * Required
   */
  private File file = null;

  /**
   * The mediatype for this file/directory
   */
  private final String mediatype;

  /**
   * Additional optional attributes extracted from files
   * including user title, description and labels)
   */
  private final Map<String, String> attributes = new HashMap<>();

  /**
   * The path within the loading zone (using / as separator
   * regardless of OS).
   */
  private String path=null;

  /**
   * The path the file was originally uploaded into
   */
  private final String originalPath;

  private Long uriid = null;

  public IncomingFile(File original, String originalpath, LoadingZone zone) {
    this.file = original;
    // Recorded as the filename attribute only when the name contains tokens; otherwise getFilename
    // returns null until one is set.
    setFilename(this.file.getName());
    String relativePath;
    try {
      // If the relative path cannot be computed the path stays null, and equals, hashCode,
      // toString callers and isMetadataPSML will then fail.
      relativePath = Files.path(zone.baseDirectory(), original);
    } catch (IOException ex) {
      relativePath = null;
    }
    this.path = relativePath;
    if (originalpath != null) {
      // remove trailing / or \ from original path as redundant
      this.originalPath = originalpath.replaceFirst("(/|\\\\)$", "");
    } else {
      this.originalPath = relativePath;
    }
    if (this.file.isDirectory()) {
      this.mediatype = "folder";
    } else {
      String extension = URIRule.getExtension(original.getName());
      if (!extension.isEmpty()) {
        this.attributes.put("extension", extension);
        this.mediatype = Medias.getMediaType(extension);
      } else {
        this.mediatype = "application/octet-stream";
      }
    }
    // try to extract info from existing file
    if (this.file.exists()) {
      inspect(zone);
    }
  }

  /**
   * @return true if this file is in the META-INF
   */
  public boolean isMetadataPSML() {
    // Matches case-insensitively, so "META-INF/x.psml" and "Meta-Inf" are both metadata.
    String p = this.path.toLowerCase();
    return p.startsWith("meta-inf/") || "meta-inf".equals(p);
  }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof IncomingFile) && this.path.equals(((IncomingFile)obj).getPath());
	}

  @Override
  public String toString() {
    return this.path;
  }

  /**
   * @return true if the file associated exists.
   */
  public boolean exists() {
    return this.file != null && this.file.exists();
  }

  /**
   * @return where the file was originally uploaded
   */
  public String getOriginalPath() {
    return this.originalPath;
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }

  public String getExtension() {
    return this.attributes.get("extension");
  }

  public String getMediatype() {
    return this.mediatype;
  }

  public File getFile() {
    return this.file;
  }

  public void setFile(File f) {
    this.file = f;
  }

  public String getFilename() {
    return this.attributes.get("filename");
  }

  public void setFilename(String filename) {
    // Names without tokens are ignored, so this never clears or replaces the filename attribute
    // with a plain name.
    if (PatternResolver.hasTokens(filename)) this.attributes.put("filename", filename);
  }

  public String getBehavior() {
    // A PSML document's type is read from its behavior, "psml-[type]-"
    if ("psml".equalsIgnoreCase(getExtension())) return "psml-" + this.attributes.getOrDefault("type", "default") + "-";
    return this.attributes.get("behavior");
  }

  public String getDescription() {
    return this.attributes.get("description");
  }

  public String getDocumentid() {
    return this.attributes.get("docid");
  }

  public String[] getLabels() {
    String labels = this.attributes.get("labels");
    if (labels == null) return null;
    return Strings.split(labels, ',');
  }

  public String getPath() {
    return this.path;
  }

  public String getType() {
    return this.attributes.get("type");
  }

  public String getUsertitle() {
    return this.attributes.get("title");
  }

  public void setAttribute(String key, String value) {
    if (value == null || value.length() == 0) {
      this.attributes.remove(key);
    } else {
      this.attributes.put(key, value);
    }
  }

  /**
   * @param description User description for the file
   */
  public void setDescription(String description) {
    setAttribute("description", description);
  }

  /**
   * @param documentid Docid for the file
   */
  public void setDocumentid(String documentid) {
    setAttribute("docid", documentid);
  }

  /**
   * Sets the labels for the file
   *
   * @param labels Labels to set. Remove labels if null.
   */
  public void setLabels(String[] labels) {
    if (labels == null || labels.length == 0) {
      this.attributes.remove("labels");
    } else {
      this.attributes.put("labels", String.join(",", labels));
    }
  }

  /**
   * @param type Document type for the file
   */
  public void setType(String type) {
    setAttribute("type", type);
  }

  /**
   * @param usertitle User title for the file
   */
  public void setUsertitle(String usertitle) {
    setAttribute("title", usertitle);
  }

  /**
   * Set the URI ID when available
   */
  public void setUriID(Long uid) {
    this.uriid = uid;
  }

  public Long getUriID() {
    return this.uriid;
  }

  public Map<String, String> getAttributes() {
    return this.attributes;
  }

  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * @return All the names of available attributes
   */
  public Collection<String> getAttributeNames() {
    return this.attributes.keySet();
  }

  /**
   * Tries to extract info about this file using the most appropriate method as determined by the media type.
   *
   * @return  the inspected file for chaining
   */
  public IncomingFile inspect(LoadingZone zone) {
    // Attributes cached for the file are used first; the metadata file is read only when there are
    // none.
    Map<String, String> atts = FileAttributes.getAttributes(this.file);
    // if none found, look for metadata
    if (atts == null) {
      try {
        File metadata = getMetadataFile(zone);
        atts = FileInspection.inspectPSML(this.file, metadata);
        // The original upload name becomes the title only when the file was renamed, that is, when
        // the original path differs from the current path.
        if (!atts.containsKey("title") && !this.originalPath.equals(this.path)) {
          atts.put("title", URIRule.getFilenameAsString(this.originalPath));
        }
        FileAttributes.putAttributes(this.file, atts);
      } catch (IOException ex) {
        LOGGER.error("Failed to load metadata file for {}", this.path, ex);
      }
    }
    // fill out any new info found
    if (atts != null) {
      for (Map.Entry<String, String> att : atts.entrySet()) {
        // add any new ones
        if (!this.attributes.containsKey(att.getKey())) {
          this.attributes.put(att.getKey(), att.getValue());
        }
      }
    }
    return this;
  }

  /**
   * Saves the input stream to the associate file
   *
   * @param input The data to save
   * @throws IOException Thrown if there was any problem saving the file
   */
  public void save(InputStream input) throws IOException {
    FileOutputStream output = FileUtils.openOutputStream(this.file);
    try (output) {
      IOUtils.copy(input, output);
    }
  }

  /**
   * Updates the folder path
   *
   * @param newpath The new path to use
   */
  public void updatePath(String newpath) {
    this.path = newpath;
  }

  /**
   * Resolve any expressions or tokens in filename, usertitle and docid as can
   * when saved or referenced so they can be always displayed as resolved
   */
  public void resolve() {
    Map<String, String> tokens = buildTokens();
    setUsertitle(PatternResolver.resolve(getUsertitle(), tokens));
    setDocumentid(PatternResolver.resolve(getDocumentid(), tokens));
    String newfilename = PatternResolver.resolve(getFilename(), tokens);
    // Only the last path segment changes; "in/{filename}.xml" keeps the "in/" folder.
    if (newfilename != null && !newfilename.equals(getFilename())) {
      int lastSlash = this.path.lastIndexOf('/');
      if (lastSlash == -1) {
        this.path = newfilename;
      } else {
        this.path = this.path.substring(0, lastSlash+1) + newfilename;
      }
    }
  }

  private File getMetadataFile(LoadingZone zone) throws IOException {
    File base = new File(zone.baseDirectory(), "META-INF");
    File metadata = new File(base, this.path+".psml");
    // Rejects paths like "../x" that resolve outside META-INF; the comparison is by path elements
    // of canonical paths.
    if (!metadata.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
      LOGGER.error("Path results in a file outside base folder: "+ this.path);
      throw new IOException("Path results in a file outside base folder");
    }
    return metadata;
  }

  /**
   * @return true if there is a metadata file.
   * @throws IOException Thrown if there was a problem inspecting the metadata file
   */
  public boolean hasMetadataFile(LoadingZone zone) throws IOException {
    return getMetadataFile(zone).exists();
  }

  /**
   * Create a metadata file for this incoming file if there isn't one already.
   *
   * @param zone The loading zone the metadata file should be created in
   * @return `true` if the file was created successfully ; `false` otherwise.
   */
  public boolean checkMetadataFile(LoadingZone zone) throws IOException {
    File metadata = getMetadataFile(zone);
    // Metadata is made only for regular files without a psml extension, so metadata files never
    // get metadata of their own.
    if (!metadata.exists() && this.file.isFile() && !"psml".equals(getExtension())) {
      try {
        metadata.getParentFile().mkdirs();
        metadata.createNewFile();
        if (!metadata.exists()) {
          LOGGER.error("Failed to create metadata file for {} in {}: {}", this.path, zone.groupName());
          return false;
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to create metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
        return false;
      }
      try (FileOutputStream out = new FileOutputStream(metadata)) {
        if (PSMLMetadata.generateMetadataFile(this.file, zone.groupTemplate(), zone.groupName(), out)) {
          // The new metadata file is registered in the zone and the cached attributes of this file
          // are cleared so the next inspect reads the new metadata.
          zone.addIncomingFile(new IncomingFile(metadata, null, zone));
          FileAttributes.clear(this.file);
          return true;
        }
        out.close();
        // An empty or failed metadata file is removed when generation reports false, so the next
        // call tries again.
        metadata.delete();
        return false;
      } catch (IOException ex) {
        LOGGER.error("Failed to write metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
      }
    }
    return false;
  }

  // -----------------------------------------------------------------------------------------------

  public void print(OutputPrinter out) {
    print(out, true);
  }
  public void print(OutputPrinter out, boolean close) {
    out.startObject("file");
    out.field("name", this.path.substring(this.path.lastIndexOf('/') + 1));
    out.field("path", this.path);
    boolean isUrl = getAttribute("url") != null;
    // attributes stored elsewhere
    List<String> reserved = new ArrayList<>(Arrays.asList("name", "path", "type", "original", "length", "modified", "text", "status", "mediatype"));
    // add extension to reserved list if this is a URL
    if (isUrl) reserved.add("extension");
    for (String att : this.attributes.keySet()) {
      // discard labels field if empty
      if ("labels".equals(att)) {
        String labels = this.attributes.get(att);
        if (labels != null && !labels.isEmpty()) {
          out.field("labels", labels.split(","));
        }
      } else if (!reserved.contains(att)) {
        out.field(att, this.attributes.get(att));
      }
    }
    if (this.file.exists()) {
      if (this.file.isDirectory()) {
        out.field("type", "folder");
      } else if (isUrl) {
        out.field("original", this.originalPath);
        out.field("type", "url");
        out.field("mediatype", "application/vnd.obvavik.url+xml");
      } else {
        out.field("original", this.originalPath);
        out.field("type", "file");
        String type = Medias.getMediaType(this.file);
        if (type != null) out.field("mediatype", type);
        out.field("length", Long.toString(this.file.length()));
        out.field("modified", ISO8601.format(this.file.lastModified(), ISO8601.DATETIME));
        out.field("text", Boolean.toString(Medias.isText(type)));
      }
    } else {
      out.field("status", "not-found");
      String type = Medias.getMediaType(this.file);
      if (type != null) {
        boolean isText = Medias.isText(type);
        out.field("mediatype", type);
        out.field("text", Boolean.toString(isText));
      }
    }
    if (close) out.endObject();
  }

  /**
   * Builds a map of tokens for resolving tokens in file names, user titles, document ids and so on.
   *
   * @return The token map for resolving
   */
  private Map<String, String> buildTokens() {
    Map<String, String> tokens = new HashMap<>();
    String filename = URIRule.getFilenameAsString(this.path);
    String extension = this.attributes.get("extension");
    // Drops everything from the first dot, e.g. "report.v2.xml" gives "report".
    tokens.put("filename", filename.replaceFirst("\\..*?$", ""));
    tokens.put("extension", extension);
    addNonToken("title", getUsertitle(), tokens);
    addNonToken("docid", getDocumentid(), tokens);
    addNonToken("document-type", getAttribute("document-type"), tokens);
    Calendar now = Calendar.getInstance();
    tokens.put("year", leftPadding(now.get(Calendar.YEAR)));
    // Calendar months start at zero, so one is added; March gives "03".
    tokens.put("month", leftPadding(now.get(Calendar.MONTH)+1));
    tokens.put("date", leftPadding(now.get(Calendar.DATE)));
    return tokens;
  }

  // pads with 0
  private static String leftPadding(int number) {
    return (number < 10)? "0" + number : String.valueOf(number);
  }

  private static void addNonToken(String key, String value, Map<String, String> tokens) {
    if (value == null || key == null) return;
    // Values that still hold tokens are skipped so one token never resolves to another unresolved
    // pattern.
    if (!PatternResolver.hasTokens(value)) {
      tokens.put(key, value);
    }
  }

}
