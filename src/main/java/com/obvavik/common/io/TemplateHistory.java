package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The history of the changes to the files of a template: a copy of each version of a file, kept
 * in the template's <code>.history</code> folder.
 *
 * <p>The versions of a file are in a folder at the file's path in its zone, lowercased (under
 * <code>.web/</code> for the web zone), each named after the time of its backup, with the file's
 * extension: <code>.history/psml/default/document-config.xml/20250131-093000123.xml</code>.
 */
public final class TemplateHistory {

  /** The format of the versions' names. */
  private static final DateTimeFormatter VERSION = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");

  /** The template's files. */
  private final TemplateFiles files;

  /**
   * @param template The template
   * @param webapp   The web application's folder
   */
  public TemplateHistory(Template template, File webapp) {
    this(new TemplateFiles(template, webapp));
  }

  /**
   * @param files The files of the template
   */
  public TemplateHistory(TemplateFiles files) {
    this.files = files;
  }

  /**
   * Keeps a copy of the current content of a file of the template; nothing for a file that does
   * not exist.
   *
   * @param zone The zone of the file
   * @param path The path of the file in the zone (starting with '/')
   * @throws IOException If the copy fails or the path leads outside the zone
   */
  public void backup(TemplateZone zone, String path) throws IOException {
    // path must start with '/' because it is appended straight to the zone folder.
    backup(zone.folder(this.files.template())+path);
  }

  /**
   * Keeps a copy of the current content of a file of the template; nothing for a file that does
   * not exist.
   *
   * @param location The location of the file in the web application (starting with '/')
   * @throws IOException If the copy fails or the location is not in the template
   */
  public void backup(String location) throws IOException {
    // versions() runs first, so a location outside the template throws even when there is no file.
    File versions = versions(location);
    File file = Files.descendantFile(this.files.getWebApp(), location);
    // Missing files and folders get neither a version nor a history folder.
    if (!file.isFile()) return;
    java.nio.file.Files.createDirectories(versions.toPath());
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // yyyyMMdd-HHmmssSSS names sort by time as text. A name with no dot, or only a leading dot,
    // gets no extension. Two backups in the same millisecond share a name, and the later copy
    // replaces the earlier one.
    String version = LocalDateTime.now().format(VERSION)+(dot > 0 ? name.substring(dot) : "");
    Files.copy(file, new File(versions, version), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * @param location The location of a file of the template in the web application
   * @return The versions kept of the file, latest first (an empty list if none)
   * @throws IOException If the location is not in the template
   */
  public List<File> getHistory(String location) throws IOException {
    File[] versions = versions(location).listFiles(File::isFile);
    // listFiles gives null when the folder does not exist or cannot be read; that counts as an
    // empty history.
    if (versions == null) return new ArrayList<>();
    // Because the timestamp is fixed width, reverse name order is latest first; versions made at
    // the same time are ordered by extension.
    Arrays.sort(versions, Comparator.comparing(File::getName).reversed());
    return new ArrayList<>(Arrays.asList(versions));
  }

  /**
   * @return The folder of the versions of the file at the location
   */
  private File versions(String location) throws IOException {
    Template t = this.files.template();
    TemplateZone zone = TemplateFiles.getZone(t, location);
    if (zone == null) throw new IOException("Not a location of template "+t.name()+": "+location);
    // The +1 drops the '/' after the zone folder. Lowercasing makes A.xml and a.xml share one
    // history folder.
    String path = location.substring(zone.folder(t).length()+1).toLowerCase(Locale.ROOT);
    // Zone names give ".web/" for WEB, so web files cannot clash with template files at the same
    // path.
    if (zone != TemplateFiles.Zone.TEMPLATE) path = "."+zone.toString().toLowerCase(Locale.ROOT)+'/'+path;
    return Files.descendantFile(new File(this.files.getTemplateDirectory(), ".history"), path);
  }

}
