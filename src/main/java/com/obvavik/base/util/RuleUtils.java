package com.obvavik.base.util;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvavik.common.util.Rules;

/**
 * Rules shared by the services: names of files and folders, the encoding of paths and URLs,
 * passwords and extensions that cannot be uploaded.
 */
public final class RuleUtils {

  /** Characters other than those allowed in a file or folder name. */
  private static final Pattern NON_NAME_CHARS = Pattern.compile("[^\\p{L}\\p{M}\\p{N} _\\-.()+,@~]");

  /** A name made of dots only ("." or ".."), which would move in the folders. */
  private static final Pattern DOTS = Pattern.compile("\\.+");

  /** An absolute URL: scheme, authority, path, query and fragment. */
  private static final Pattern URL_PARTS = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*)://([^/?#]*)([^?#]*)(\\?[^#]*)?(#.*)?", Pattern.DOTALL);

  /** A percent escape. */
  private static final Pattern ESCAPE = Pattern.compile("%([0-9A-Fa-f]{2})");

  /** Characters allowed as they are in a path segment, besides letters and digits (RFC 3986 pchar). */
  private static final String PATH_CHARS = "-._~!$&'()*+,;=:@";

  /** Extensions only administrators may upload: pages and scripts a browser would run from this server. */
  private static final Set<String> FORBIDDEN_UPLOAD = Set.of("htm", "html", "xhtml", "xht", "shtml", "svg", "svgz",
      "js", "mjs", "jsp", "jspx", "php", "asp", "aspx", "cgi", "swf");

  /** Extensions of programs and scripts that cannot be attached to comments. */
  private static final Set<String> FORBIDDEN_ATTACHMENT = Set.of("exe", "com", "bat", "cmd", "msi", "msp", "scr",
      "pif", "cpl", "dll", "vbs", "vbe", "js", "jse", "wsf", "wsh", "ps1", "hta", "jar", "lnk", "reg", "sh", "app");

  /** Characters of generated passwords, by kind (without look-alikes such as 0/O, 1/l/I). */
  private static final String[] PASSWORD_CHARS = {"abcdefghijkmnopqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ", "23456789", "!#$%*+-=?@_"};

  /** Length of the generated passwords by default. */
  private static final int PASSWORD_LENGTH = 10;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Only static rules: no instances.
   */
  private RuleUtils() {
  }

  /**
   * @param value A value, may be <code>null</code>
   * @param def   The value to use when it is <code>null</code> or empty
   * @return The value, or the default
   */
  public static String defaultValue(String value, String def) {
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * @param text      Text with values separated by a delimiter, such as "23:59"
   * @param delimiter The delimiter (not a pattern)
   * @return The values, trimmed; none if the text is <code>null</code>
   */
  public static String[] delimitedToArray(String text, String delimiter) {
    if (text == null) return new String[0];
    // The limit of -1 keeps trailing empty values, and quoting makes "." or "|" literal: "a|b|"
    // with "|" gives "a", "b" and "".
    String[] values = text.split(Pattern.quote(delimiter), -1);
    for (int i = 0; i < values.length; i++) values[i] = values[i].trim();
    return values;
  }

  /**
   * @return The extensions (lower case) of files that only administrators may upload
   */
  public static Collection<String> forbiddenUploadExtensions() {
    return FORBIDDEN_UPLOAD;
  }

  /**
   * @return The extensions (lower case) of files that cannot be attached to a comment
   */
  public static Collection<String> forbiddenAttachmentExtensions() {
    return FORBIDDEN_ATTACHMENT;
  }

  /**
   * @return A random password of 10 characters
   */
  public static String generatePassword() {
    return generatePassword(PASSWORD_LENGTH);
  }

  /**
   * @param length The length (at least 4)
   * @return A random password with lower and upper case letters, digits and symbols
   */
  public static String generatePassword(int length) {
    // The first characters take one of each of the four kinds, so a shorter password could not
    // hold them all.
    if (length < PASSWORD_CHARS.length) throw new IllegalArgumentException("Password too short: " + length);
    char[] password = new char[length];
    for (int i = 0; i < length; i++) {
      // The first characters give one of each kind, the others any kind
      String chars = PASSWORD_CHARS[i < PASSWORD_CHARS.length ? i : RANDOM.nextInt(PASSWORD_CHARS.length)];
      password[i] = chars.charAt(RANDOM.nextInt(chars.length()));
    }
    // Shuffle so the kinds are not in a fixed order
    for (int i = length - 1; i > 0; i--) {
      // Fisher-Yates: j ranges over 0..i inclusive, so every order is equally likely. Without the
      // shuffle the password would always start with a lower case letter, an upper case letter, a
      // digit and a symbol.
      int j = RANDOM.nextInt(i + 1);
      char c = password[i];
      password[i] = password[j];
      password[j] = c;
    }
    return new String(password);
  }

  /**
   * @param text Text, may be <code>null</code>
   * @return The text with the XML special characters (&amp;, &lt;, &gt;, quotes) escaped, "" for <code>null</code>
   */
  public static String makeXMLSafe(String text) {
    if (text == null) return "";
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        // A numeric reference, which XML and HTML both read.
        case '\'' -> out.append("&#39;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Makes a file name safe: characters other than letters, digits, spaces and <code>_-.()+,@~</code>
   * (so slashes too) become '_', and a name of dots only becomes underscores.
   *
   * @param name A file name, may be <code>null</code>
   * @return The safe name, <code>null</code> for <code>null</code>
   */
  public static String replaceNonFilenameChars(String name) {
    if (name == null) return null;
    // The classes keep letters, marks and digits of any script, while '/', '\' and ':' become '_'.
    String safe = NON_NAME_CHARS.matcher(name).replaceAll("_");
    // Only a name made wholly of dots is changed: ".." becomes "__" and cannot climb a folder,
    // while "..a" stays as it is.
    return DOTS.matcher(safe).matches() ? safe.replace('.', '_') : safe;
  }

  /**
   * Makes a folder name safe, as {@link #replaceNonFilenameChars(String)} does file names.
   *
   * @param name A folder name, may be <code>null</code>
   * @return The safe name, <code>null</code> for <code>null</code>
   */
  public static String replaceNonFolderChars(String name) {
    return replaceNonFilenameChars(name);
  }

  /**
   * Makes each folder of a path safe, keeping the slashes between them: "/a:b/../c" gives "/a_b/__/c".
   *
   * @param path A path (not URL-encoded), may be <code>null</code>
   * @return The safe path, <code>null</code> for <code>null</code>
   */
  public static String replaceNonFolderCharsKeepSlashes(String path) {
    if (path == null) return null;
    // The limit of -1 keeps a trailing slash. Empty segments from a leading, trailing or double
    // slash stay empty.
    String[] segments = path.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      if (!segments[i].isEmpty()) segments[i] = replaceNonFolderChars(segments[i]);
    }
    return String.join("/", segments);
  }

  /**
   * Encodes a path as URIs store it: each character other than a letter or digit (ASCII),
   * <code>/-._~!$&amp;'()*+,;=:@</code> becomes percent escapes of its UTF-8 bytes ("a b" gives "a%20b").
   *
   * @param path The path, not encoded, may be <code>null</code>
   * @return The encoded path, <code>null</code> for <code>null</code>
   */
  public static String urlEncodeFilepath(String path) {
    // '%' is escaped first so that text already looking like an escape stays as written: "a%41"
    // gives "a%2541", not "aA".
    return path == null ? null : encode(path.replace("%", "%25"), "/");
  }

  /**
   * Same as <code>urlEncodeNormalize(url, true)</code>.
   *
   * @param url A URL as a person wrote it
   * @return The URL, normalized and encoded
   * @throws MalformedURLException If it is not an absolute URL
   */
  public static URL urlEncodeNormalize(String url) throws MalformedURLException {
    return urlEncodeNormalize(url, true);
  }

  /**
   * Normalizes a URL, so that the forms of one address give the same URL: the scheme and host in
   * lower case (an international host in ASCII), no user information, no default port, an empty path as "/", no "." or ".." segments. When encoding, the
   * escapes of letters, digits and <code>-._~</code> are decoded, the other escapes put in upper
   * case and what a URL cannot hold (spaces, other characters) percent encoded in UTF-8.
   *
   * @param url    A URL as a person wrote it
   * @param encode Whether to encode the path, query and fragment (otherwise they stay as written)
   * @return The normalized URL
   * @throws MalformedURLException If it is not an absolute URL with a host, or of an unknown scheme
   */
  @SuppressWarnings("deprecation")
  public static URL urlEncodeNormalize(String url, boolean encode) throws MalformedURLException {
    if (url == null) throw new MalformedURLException("No URL");
    // Groups: 1 scheme, 2 authority, 3 path (empty or starting with '/'), 4 query with its '?', 5
    // fragment with its '#'.
    Matcher m = URL_PARTS.matcher(url.trim());
    if (!m.matches()) throw new MalformedURLException("Not an absolute URL: " + url);
    String scheme = m.group(1).toLowerCase(Locale.ROOT);
    String authority = m.group(2);
    // Any user information up to the last '@' is dropped: "me:pw@host:8080" leaves "host:8080".
    String hostPort = authority.substring(authority.lastIndexOf('@') + 1);
    int colon = hostPort.lastIndexOf(':');
    int port = -1;
    // A host ending in ']' is an IPv6 literal whose colons are not a port. "[::1]:8080" does not
    // end in ']', so 8080 is still split off.
    if (colon >= 0 && !hostPort.endsWith("]")) {
      String p = hostPort.substring(colon + 1);
      hostPort = hostPort.substring(0, colon);
      // "host:" with nothing after the colon keeps the default port.
      if (!p.isEmpty()) {
        try {
          port = Integer.parseInt(p);
        } catch (NumberFormatException ex) {
          throw new MalformedURLException("Invalid port: " + p);
        }
      }
    }
    String host;
    try {
      // Labels outside ASCII are turned into their ASCII form, and an invalid label is reported as
      // a malformed URL.
      host = IDN.toASCII(hostPort).toLowerCase(Locale.ROOT);
    } catch (IllegalArgumentException ex) {
      throw new MalformedURLException("Invalid host: " + hostPort);
    }
    if (!Rules.isValidHost(host)) throw new MalformedURLException("Invalid host: " + hostPort);
    if (port == Rules.getDefaultPort(scheme)) port = -1;
    // An empty path becomes "/" before the dot segments are removed, so removeDotSegments always
    // receives a path starting with '/'.
    String path = removeDotSegments(m.group(3).isEmpty() ? "/" : m.group(3));
    String query = m.group(4) != null ? m.group(4) : "";
    String fragment = m.group(5) != null ? m.group(5).substring(1) : null;
    if (encode) {
      path = encode(path, "/");
      // '?' and '/' may stay in a query or fragment but not in a path, where the pattern has
      // already split at '?'.
      query = encode(query, "/?");
      if (fragment != null) fragment = encode(fragment, "/?");
    }
    // The query travels in the file part together with the path. A scheme with no URL handler
    // throws MalformedURLException here.
    URL result = new URL(scheme, host, port, path + query);
    // Resolving "#..." against the URL keeps the URL as it is and only sets the fragment.
    return fragment == null ? result : new URL(result, '#' + fragment);
  }

  /**
   * Decodes the escapes of unreserved characters, puts the others in upper case and percent encodes
   * the characters that are not allowed.
   */
  private static String encode(String text, String allowed) {
    StringBuilder out = new StringBuilder(text.length() + 16);
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      // A '%' not followed by two hex digits is not an escape: it falls to the last branch and
      // becomes "%25", so "50%" gives "50%25".
      Matcher escape = c == '%' ? ESCAPE.matcher(text).region(i, text.length()) : null;
      if (escape != null && escape.lookingAt()) {
        // A single byte is decoded: "%41" becomes "A" while "%2f" stays as "%2F". Each byte of
        // "%C3%A9" stays escaped, in upper case.
        char decoded = (char) Integer.parseInt(escape.group(1), 16);
        if (isUnreserved(decoded)) out.append(decoded);
        else out.append('%').append(escape.group(1).toUpperCase(Locale.ROOT));
        i += 3;
      } else if (c < 0x80 && (isUnreserved(c) || PATH_CHARS.indexOf(c) >= 0 || allowed.indexOf(c) >= 0)) {
        out.append(c);
        i++;
      } else {
        // A surrogate pair is encoded as one code point: "é" gives "%C3%A9", and an emoji gives
        // four escapes, not two broken ones.
        int end = i + Character.charCount(text.codePointAt(i));
        for (byte b : text.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
          // Bytes are signed, so the mask turns 0xC3 (-61) back into C3.
          out.append('%').append(String.format("%02X", b & 0xFF));
        }
        i = end;
      }
    }
    return out.toString();
  }

  private static boolean isUnreserved(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0;
  }

  /** Removes the "." and ".." segments of an absolute path (RFC 3986, 5.2.4). */
  private static String removeDotSegments(String path) {
    // Without "/." there is no dot segment, and the path is returned as it is.
    if (!path.contains("/.")) return path;
    Deque<String> segments = new ArrayDeque<>();
    String[] parts = path.split("/", -1);
    // Index 0 is the empty text before the leading '/'.
    for (int i = 1; i < parts.length; i++) {
      String s = parts[i];
      boolean last = i == parts.length - 1;
      if (s.equals("..")) {
        // ".." above the root removes nothing: "/../a" gives "/a".
        segments.pollLast();
        // A final "." or ".." keeps a trailing slash: "/a/b/.." gives "/a/".
        if (last) segments.add("");
      } else if (s.equals(".")) {
        if (last) segments.add("");
      } else {
        segments.add(s);
      }
    }
    return "/" + String.join("/", segments);
  }

}
