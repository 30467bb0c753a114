package com.obvavik.load;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * The folder where a member uploads files for a group before they are loaded into it: one default
 * zone per member and group, and one for each upload ID (an upload in several requests, or the
 * attachments of a comment).
 *
 * <p>The zones are under <code>WEB-INF/state/loadingzone/[group]/[member]/</code>.
 */
public final class LoadingZone {

  /** The folder of all loading zones, in the web application. */
  private static final String FOLDER = "WEB-INF/state/loadingzone";

  private final String groupName;

  private final String groupTemplate;

  private final File base;

  /** The files uploaded or found in the zone, in the order they came. */
  private final Set<IncomingFile> files = new LinkedHashSet<>();

  /**
   * @param groupName The name of the group the files are for
   * @param owner     The owner directory of the group, which names its template; may be <code>null</code>
   * @param memberId  The member who uploads
   * @param uploadid  The upload ID, <code>null</code> for the member's default zone
   */
  public LoadingZone(String groupName, String owner, Long memberId, String uploadid) {
    this.groupName = groupName;
    this.groupTemplate = owner;
    // For group "g", member 7 and no upload ID, the folder is
    // [context]/WEB-INF/state/loadingzone/g/7/default.
    this.base = new File(new File(Settings.getContextPath(), FOLDER),
        groupName + File.separator + memberId + File.separator + (uploadid == null ? "default" : uploadid));
  }

  /**
   * @param uploadid An upload ID
   * @return Whether it has the form of the IDs this server makes: 32 hexadecimal characters
   */
  public static boolean isValidUploadID(String uploadid) {
    return uploadid != null && uploadid.matches("[0-9a-f]{32}");
  }

  /**
   * @param uploadid The upload ID given, may be <code>null</code>
   * @param xlinkid  The ID of the comment the files are attached to, may be <code>null</code>
   * @param db       The database
   * @param member   The member who uploads
   * @return The upload ID: the one given if it is valid, else that of the comment if it exists;
   *         <code>null</code> if neither is given, or the one given is invalid or unknown
   * @throws QueryFailedException If the comment cannot be looked up
   */
  public static String getUploadID(String uploadid, String xlinkid, Database db, Member member) throws QueryFailedException {
    // A given upload ID takes precedence. If it is invalid the result is null, with no fallback to
    // the comment.
    if (uploadid != null) return isValidUploadID(uploadid) ? uploadid : null;
    // The 18-digit cap keeps Long.valueOf from overflowing. The largest 18-digit number,
    // 999999999999999999, is below Long.MAX_VALUE, which has 19 digits.
    if (xlinkid == null || !Strings.isDigits(xlinkid) || xlinkid.length() > 18) return null;
    // The ID is derived from the comment ID alone, so every upload for the same comment lands in
    // the same zone.
    return DatabaseQuery.getXLinkById(db, Long.valueOf(xlinkid)) == null ? null : MD5.hash("PS-XLINK-" + xlinkid);
  }

  /** @return The folder of the zone. */
  public File baseDirectory() {
    return this.base;
  }

  /** @return The name of the group. */
  public String groupName() {
    return this.groupName;
  }

  /** @return The template of the group, <code>null</code> for the default. */
  public String groupTemplate() {
    return this.groupTemplate;
  }

  /**
   * Adds a new file to the zone, at a path in it.
   *
   * @param path The path in the zone ('/' separators)
   * @return The file, not saved yet
   * @throws IllegalArgumentException If the path leads outside the zone
   */
  public IncomingFile newFile(String path) {
    Path base = this.base.toPath().normalize();
    // Leading slashes are stripped, so "/a/b.psml" resolves under the zone and not from the file
    // system root. normalize() folds ".." segments before the check below.
    File file = base.resolve(path.replaceFirst("^/+", "")).normalize().toFile();
    // "../x" normalizes to a sibling of the zone and fails startsWith. The zone folder itself is
    // refused too, so an empty path or "." cannot become a file.
    if (!file.toPath().startsWith(base) || file.toPath().equals(base))
      throw new IllegalArgumentException("Path leads outside the loading zone: " + path);
    IncomingFile incoming = new IncomingFile(file, path, this);
    addIncomingFile(incoming);
    return incoming;
  }

  /**
   * @param path The path in the zone ('/' separators); the caller checks that it stays in the zone
   * @return The file at that path, which may not exist
   */
  public IncomingFile existingFile(String path) {
    return new IncomingFile(new File(this.base, path), null, this);
  }

  /**
   * Adds the files that the zone's folder holds (at any depth) to its incoming files.
   */
  public void loadExistingFiles() {
    if (!this.base.isDirectory()) return;
    for (File file : FileUtils.listFiles(this.base, null, true)) {
      IncomingFile incoming = new IncomingFile(file, null, this);
      // Unlike addIncomingFile, a file already listed keeps its existing entry and is not
      // replaced.
      if (!this.files.contains(incoming)) this.files.add(incoming);
    }
  }

  /**
   * @param file A file of the zone; replaces the one with the same path
   */
  public void addIncomingFile(IncomingFile file) {
    // Removing first lets the new object replace an equal one and moves it to the end of the
    // insertion order. A plain add would keep the old object in its old place.
    this.files.remove(file);
    this.files.add(file);
  }

  /** @return The incoming files. */
  public Collection<IncomingFile> getIncomingFiles() {
    // This is the live set, so changes made by callers change the zone.
    return this.files;
  }

  /** @return Whether the zone has no incoming file. */
  public boolean isEmpty() {
    return this.files.isEmpty();
  }

  /**
   * @param metadata A metadata file: META-INF/[path].psml
   * @return The incoming file it describes ([path]), <code>null</code> if none
   */
  public IncomingFile getCorrespondingNonMetadataFile(IncomingFile metadata) {
    // Case-insensitive, and both parts are removed. For example, "META-INF/docs/a.xml.psml"
    // becomes "docs/a.xml".
    String path = metadata.getPath().replaceAll("(?i)(^meta-inf/)|(\\.psml$)", "");
    for (IncomingFile file : this.files) {
      if (file.getPath().equals(path)) return file;
    }
    return null;
  }

  /**
   * Deletes the zone's folder and forgets its files.
   *
   * @throws IOException If it cannot be deleted
   */
  public void clear() throws IOException {
    // The folder is deleted before the set is cleared, so if the deletion throws, the files stay
    // listed.
    FileUtils.deleteDirectory(this.base);
    this.files.clear();
  }

}
