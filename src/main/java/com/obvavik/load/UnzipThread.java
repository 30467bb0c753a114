package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The thread that unzips a zip file into the loading zone.
 *
 *
 */
public final class UnzipThread extends ProcessThread {

  // The ZipFile that must be uncompressed.
  private final File _toUnzip;
  private final LoadingZone _zone;
  private final boolean _admin;

  private int _alreadyUnzipped = 0;
  private int _totalNb = 0;
  private int _warnings = 0;
  private int _ignored = 0;

  private boolean _isRunning = false;

  private boolean _overwrite = true;
  private boolean _deleteOriginal = false;

  private UnzipThread(String username, Group group, File zip, LoadingZone lzone, boolean admin) {
    super(username, "Unzipping '" + zip.getName() + "' in loading zone", group);
    this._toUnzip = zip;
    this._zone = lzone;
    this._admin = admin;
  }

  public void setOverwrite(boolean overwrite) {
    this._overwrite = overwrite;
  }

  public void setDeleteOriginal(boolean deleteOriginal) {
    this._deleteOriginal = deleteOriginal;
  }

  @Override
  public void process() {
    try {
      this._isRunning = true;
      unzip(StandardCharsets.UTF_8);
      // The original is deleted only after a clean run, with no cancel and no failure.
      if (this._deleteOriginal && !wasCancelled() && getFailMessage() == null) {
        this._toUnzip.delete();
      }
    } catch (IOException ex) {
      fail("Unzip Thread failed: " + ex.getMessage());
      return;
    } finally {
     this. _isRunning = false;
      String msg = "Successfully unzipped "+ this._alreadyUnzipped +" files/folders";
      if (this._ignored > 0) msg += " ("+this._ignored+" local/external files ignored)";
      if (this._warnings > 0) msg += " with "+this._warnings+" warnings";
      if (this._ignored > 0 || this._warnings > 0) msg += ", see logs for more info";
      if (getFailMessage() == null) complete(msg+".");
    }
  }

  private void unzip(Charset encoding) throws IOException {

    try (ZipFile zip = new ZipFile(this._toUnzip, encoding)) {

      // Keep track of new folders/files so that we can delete them if the process is cancelled
      List<File> created = new ArrayList<>();

      // We do it in two steps, first work on entries and then on files.
      Enumeration<? extends ZipEntry> entries = zip.entries();
      List<ZipEntry> allEntries = new ArrayList<>();
      try {
        while (entries.hasMoreElements()) {
          allEntries.add(entries.nextElement());
        }
      } catch (Exception ex) {
        // A "MALFORMED" error with UTF-8 means an entry name is not valid UTF-8, so the whole zip
        // is read again as CP437, or ISO-8859-1 if CP437 is unsupported. Only UTF-8 retries, so
        // the recursion is at most one level deep.
        if ("MALFORMED".equals(ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
          // Issue with UTF-8 bytes sequence while decoding filenames
          try {
            unzip(Charset.forName("CP437"));
            // The retry has already done the whole job, so this pass must not carry on with its
            // empty entry list.
            return;
          } catch (java.nio.charset.UnsupportedCharsetException ex2) {
            unzip(StandardCharsets.ISO_8859_1);
            return;
          }
        }
        fail("Invalid Zip file, ObvaVik cannot read the file because of a suspicious encoding");
        return;
      }

      this._totalNb = allEntries.size();

      List<IncomingFile> metadataFiles = new ArrayList<>();
      // Now we can actually work on the files
      Collection<String> forbidden = RuleUtils.forbiddenUploadExtensions();
      for (ZipEntry entry : allEntries) {
        // Check abort regularly
        if (checkCancelled(created)) return;

        // Ignore any _external, _local etc
        if (ignoreLocalExternalEntry(entry.getName())) {
          this._ignored++;
          updateStatus(ProcessStage.Status.WARNING, "'"+entry.getName()+"' was ignored");
          continue;
        } else if (ignoreZipEntry(entry.getName())) {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, "'"+entry.getName()+"' was ignored");
          continue;
        }

        // Check we can unzip this
        String validName = RuleUtils.replaceNonFolderCharsKeepSlashes(entry.getName().replace('\\', '/'));
        String extension = URIRule.getExtension(validName).toLowerCase();
        // The forbidden list is compared against the lower-cased extension, and only
        // administrators may unzip these files. A single forbidden entry reverts everything and
        // fails the job.
        if (!this._admin && forbidden.contains(extension)) {
          revert(created);
          fail("'" + entry.getName() + "' can only be unzipped by an administrator as it may be harmful");
          return;
        }

        // Check whether file already exists
        File newfile = new File(this._zone.baseDirectory(), validName);

        // Skip entries that would resolve outside the loading zone
        if (!newfile.toPath().normalize().startsWith(this._zone.baseDirectory().toPath().normalize())) {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, "'"+entry.getName()+"' was ignored");
          continue;
        }

        if (newfile.exists() && !this._overwrite) {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, "Destination file '" + validName + "' already exists and overwrite is off");
          continue;
        }

        if (checkCancelled(created)) return;

        // Make sure folders exist, keeping track of the ones created
        for (File folder = newfile.getParentFile(); !folder.exists(); folder = folder.getParentFile()) {
          created.add(folder);
        }
        newfile.getParentFile().mkdirs();

        // Add the newfile to the list to keep track of created files
        if (!newfile.exists()) {
          if (entry.isDirectory()) {
            if (!newfile.mkdir()) {
              this._warnings++;
              updateStatus(ProcessStage.Status.WARNING, "Failed to create new file '" + validName + "'");
              continue;
            }
          } else {
            if (!newfile.createNewFile()) {
              this._warnings++;
              updateStatus(ProcessStage.Status.WARNING, "Failed to create new file '" + validName + "'");
              continue;
            }
          }
          created.add(newfile);
        }

        // Write the bytes of that file
        if (!entry.isDirectory()) {
          try (InputStream in = zip.getInputStream(entry)) {

            // A null stream means the entry cannot be read, so the whole unzip fails. Files
            // already extracted are not reverted here.
            if (in == null) {
              fail("Invalid Zip file, ObvaVik cannot read the file");
              return;
            }

            if (checkCancelled(created)) return;

            try (OutputStream os = new FileOutputStream(newfile)) {
              byte[] buffer = new byte[8192];
              int read = in.read(buffer);
              // A cancel stops the copy midway, and the checkCancelled call after the copy then
              // reverts the partly written file.
              while (read != -1 && !wasCancelled()) {
                os.write(buffer, 0, read);
                read = in.read(buffer);
              }
            }
          }
        }

        // Check abort regularly
        if (checkCancelled(created)) return;

        // Now create the IncomingFile object and attempt to add it to the list of incoming files
        IncomingFile ifile = new IncomingFile(newfile, entry.getName(), this._zone);
        this._zone.addIncomingFile(ifile);
        if (ifile.isMetadataPSML()) metadataFiles.add(ifile);

        // Update the total of files unzipped
        this._alreadyUnzipped++;
      }

      // Clear the attributes of the file corresponding to each metadata file
      for (IncomingFile metadata : metadataFiles) {
        IncomingFile file = this._zone.getCorrespondingNonMetadataFile(metadata);
        if (file != null) FileAttributes.clear(file.getFile());
      }
    }
  }

  private boolean ignoreZipEntry(String name) {
    // Regex for files or folders starting with '.', __MACOSX folders and .DS_Store files
    return name.matches("(^\\..{0,500}$)|(^.{0,500}?/\\..{0,500}$)|(^/?__MACOSX/.{0,500}$)|(^.{0,500}?/\\.DS_Store$)");
  }

  private boolean ignoreLocalExternalEntry(String name) {
    return name.matches("^/?_(external|local|External|Local)/.{0,500}$");
  }

  /**
   * Creates a new sub-thread to process the uncompressing of this zip into the
   * loading zone.
   *
   * @param username The user requesting the job
   * @param group    The group for this job
   * @param zip      The file being processed
   * @param lzone    The loading zone
   * @param admin    If the user is an admin of the group
   *
   * @return the new thread instance
   */
  public static UnzipThread newInstance(String username, Group group, File zip, LoadingZone lzone, boolean admin) {
    return new UnzipThread(username, group, zip, lzone, admin);
  }

  /**
   * Check if were cancelled and revert whatever new folder/file may have been
   * added
   * @param created The folders/files created during the unzip process
   * @return whether the thread was cancelled
   */
  private boolean checkCancelled(List<File> created) {
    boolean cancelled = wasCancelled();
    if (cancelled) revert(created);
    return cancelled;
  }

  /**
   * Deletes the new folders/files that were created.
   * @param created The folders/files created during the unzip process
   */
  private void revert(List<File> created) {
    List<File> files = created.stream().filter(File::isFile).collect(Collectors.toList());
    for (File f : files) {
      f.delete();
    }

    // The reverse path order removes deeper folders before their parents, so each folder is
    // already empty when it is deleted. Files are removed first for the same reason.
    List<File> folders = created.stream().filter(File::isDirectory)
        .sorted(Comparator.comparing(File::getAbsolutePath).reversed()).collect(Collectors.toList());
    for (File f : folders) {
      f.delete();
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Progress is written only while unzipping is under way.
    if (this._isRunning) {
      out.startObject("action");
      out.field("current", this._alreadyUnzipped);
      out.field("total", this._totalNb);
      out.field("name", "Unzip", OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
    }
  }

}
