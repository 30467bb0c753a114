package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a template in a ZIP file (a template pack) and unpacks them into a template.
 *
 * <p>The entries are the paths of the files in the template folder, without its hidden files and
 * folders (<code>.history</code>, <code>.export</code>, <code>.dropbox</code>, ...). A pack made
 * by ObvaVik starts with a <code>META-INF/MANIFEST.MF</code> entry naming ObvaVik, the template
 * and the member who made it.
 */
public final class TemplatePacker {

  /** The manifest entry. */
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  /** The value of Created-By in the manifest of the packs ObvaVik makes. */
  private static final String CREATED_BY = "ObvaVik";

  /**
   * The result of a check of a template pack.
   */
  public static final class PackCheck {

    private final boolean obvavik;

    private final List<File> files;

    PackCheck(boolean obvavik, List<File> files) {
      this.obvavik = obvavik;
      this.files = files;
    }

    /**
     * @return <code>true</code> if ObvaVik made the pack
     */
    public boolean isObvavik() {
      return this.obvavik;
    }

    /**
     * @return The files of the template that unpacking would write
     */
    public List<File> getFiles() {
      return this.files;
    }
  }

  /** The web application's folder. */
  private final File webapp;

  /**
   * @param webapp The web application's folder
   */
  public TemplatePacker(File webapp) {
    this.webapp = webapp;
  }

  /**
   * @param pack A file
   * @return <code>true</code> if the file is a ZIP file (ending with <code>.zip</code>)
   */
  public static boolean isTemplatePack(File pack) {
    if (!pack.isFile() || !pack.getName().toLowerCase().endsWith(".zip")) return false;
    try (InputStream in = new FileInputStream(pack)) {
      // readNBytes returns fewer bytes for a short file, hence the length check. "PK" 3 4 is the
      // ZIP local file header signature, so a ZIP with no entries does not count.
      byte[] magic = in.readNBytes(4);
      return magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Packs the files of a template.
   *
   * @param template The template
   * @param pack     The ZIP file to write
   * @param username The username of the member making the pack
   * @throws IOException If the files cannot be read or the pack written
   */
  public void pack(Template template, File pack, String username) throws IOException {
    Path root = TemplateFiles.getTemplateDirectory(template, this.webapp).toPath();
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Created-By", CREATED_BY+" "+Settings.getObvaVikVersion());
    main.putValue("Template", template.name());
    main.putValue("Packed-By", username);
    main.putValue("Packed-On", Instant.now().toString());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
         Stream<Path> paths = java.nio.file.Files.walk(root)) {
      // The manifest is written first, so it is always the first entry of the pack.
      zip.putNextEntry(new ZipEntry(MANIFEST));
      manifest.write(zip);
      zip.closeEntry();
      // walk also yields root itself and the folders; only regular files outside hidden segments
      // are packed.
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path rel = root.relativize(p);
        // root relativized to itself is the empty path; isRegularFile skips it before isHidden is
        // asked.
        if (!java.nio.file.Files.isRegularFile(p) || isHidden(rel)) continue;
        // Entry names use '/' whatever the platform separator is.
        zip.putNextEntry(new ZipEntry(rel.toString().replace(File.separatorChar, '/')));
        // Writes into the open entry; closeEntry, not close, follows so the ZIP stream stays open.
        java.nio.file.Files.copy(p, zip);
        zip.closeEntry();
      }
    }
  }

  /**
   * Checks a pack without unpacking it.
   *
   * @param template The template to unpack into
   * @param pack     The template pack
   * @return Whether ObvaVik made it and the files it would write
   * @throws ZipException If it is not a ZIP file or an entry leads outside the template
   * @throws IOException  If the pack cannot be read
   */
  public PackCheck checkUnpack(Template template, File pack) throws IOException {
    return unpack(template, pack, false);
  }

  /**
   * Unpacks a pack into a template, replacing the files it has; each file written gets a version
   * in the template's history.
   *
   * @param template The template to unpack into
   * @param pack     The template pack
   * @throws ZipException If it is not a ZIP file or an entry leads outside the template
   * @throws IOException  If the pack cannot be read or a file written
   */
  public void unpack(Template template, File pack) throws IOException {
    unpack(template, pack, true);
  }

  /**
   * Checking and unpacking share one loop, so they agree on which entries count.
   */
  private PackCheck unpack(Template template, File pack, boolean write) throws IOException {
    File root = TemplateFiles.getTemplateDirectory(template, this.webapp);
    TemplateHistory history = new TemplateHistory(template, this.webapp);
    boolean obvavik = false;
    List<File> files = new ArrayList<>();
    try (ZipFile zip = new ZipFile(pack)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        // The manifest is found by name wherever it sits. A pack without one leaves obvavik false.
        if (MANIFEST.equals(entry.getName())) {
          try (InputStream in = zip.getInputStream(entry)) {
            String by = new Manifest(in).getMainAttributes().getValue("Created-By");
            // Only the prefix is compared, so a pack from any ObvaVik version matches.
            obvavik = by != null && by.startsWith(CREATED_BY);
          }
          continue;
        }
        // Hidden entries are skipped as in pack, so a pack cannot write into .history or other
        // hidden folders.
        if (entry.isDirectory() || isHidden(Path.of(entry.getName()))) continue;
        File target;
        try {
          target = Files.descendantFile(root, entry.getName());
        } catch (IOException ex) {
          // An escaping entry aborts the whole check or unpack; files written before it stay.
          throw new ZipException("Entry outside the template: "+entry.getName());
        }
        // Collected in both modes, so checkUnpack lists exactly what unpack would write.
        files.add(target);
        if (write) {
          java.nio.file.Files.createDirectories(target.getParentFile().toPath());
          try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
          }
          // The backup runs after the write, so the version kept is the unpacked content.
          history.backup(TemplateFiles.Zone.TEMPLATE, "/"+Files.path(root, target));
        }
      }
    }
    return new PackCheck(obvavik, files);
  }

  /**
   * @return <code>true</code> if a segment of the path starts with '.'
   */
  private static boolean isHidden(Path rel) {
    // Iterating a Path yields its name elements, so "a/.b/c" is hidden because of its middle
    // segment.
    for (Path segment : rel) {
      if (segment.toString().startsWith(".")) return true;
    }
    return false;
  }

}
