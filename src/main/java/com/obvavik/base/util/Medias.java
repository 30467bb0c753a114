package com.obvavik.base.util;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * Media types of files, from their extension.
 *
 * <p>The types come from the media type settings ({@link SettingsFile#MIME}), then from the
 * Java runtime's own table.
 */
public final class Medias {

  private Medias() {
  }

  /**
   * @param extension A file extension without the dot, such as "psml" (any case)
   * @return Its media type, or <code>null</code> if it is unknown
   */
  public static String getMediaType(String extension) {
    if (extension == null || extension.isEmpty()) return null;
    String ext = extension.toLowerCase(Locale.ROOT);
    // The settings come first, so they can override or add to the runtime table.
    String type = Settings.get(SettingsFile.MIME, ext);
    // The runtime guesses from a file name, hence the made-up name.
    return type != null ? type : URLConnection.guessContentTypeFromName("file." + ext);
  }

  /**
   * @param file A file
   * @return The media type of its extension, or <code>null</code> if it has none, is unknown or is a folder
   */
  public static String getMediaType(File file) {
    if (file == null || file.isDirectory()) return null;
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // A name starting with a dot, like ".profile", has no extension. "a.tar.gz" gives "gz", and
    // "report." gives null.
    return dot > 0 ? getMediaType(name.substring(dot + 1)) : null;
  }

  /**
   * Whether content of a media type is text: any "text/*" type, XML and JSON types (including
   * "+xml" and "+json" ones such as SVG), JavaScript and XML DTDs.
   *
   * @param mediaType A media type, parameters allowed; may be <code>null</code>
   * @return <code>true</code> if it is text
   */
  public static boolean isText(String mediaType) {
    if (mediaType == null) return false;
    int semicolon = mediaType.indexOf(';');
    // "text/HTML; charset=UTF-8" becomes "text/html".
    String type = (semicolon >= 0 ? mediaType.substring(0, semicolon) : mediaType).trim().toLowerCase(Locale.ROOT);
    // "image/svg+xml" counts as text by its suffix.
    if (type.startsWith("text/") || type.endsWith("+xml") || type.endsWith("+json")) return true;
    return switch (type) {
      case "application/xml", "application/json", "application/javascript", "application/x-javascript",
           "application/ecmascript", "application/xml-dtd", "application/x-sh", "application/sql" -> true;
      default -> false;
    };
  }

}
