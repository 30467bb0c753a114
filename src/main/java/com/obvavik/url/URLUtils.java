package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.common.properties.GlobalSettings;

import java.net.URL;

/**
 * Finds the URL type of external URLs.
 */
public final class URLUtils {

  private URLUtils() {
  }

  /**
   * Finds the configuration of a URL: that of the type given, or else of the URL type (of the
   * global template) whose domains and media types the URL matches, the one listing the most
   * (domains first) when several match, "default" last.
   *
   * @param url       The URL
   * @param type      The URL type, <code>null</code> or empty to find it
   * @param mediatype The media type of the URL, <code>null</code> if not known
   * @return The configuration, <code>null</code> if the type given has none or no type matches
   * @throws FoundationException If a configuration file cannot be read
   */
  public static URLConfig findURLConfig(URL url, String type, String mediatype) throws FoundationException {
    // A type that is given is loaded as is, with no domain or media type check.
    if (type != null && !type.isEmpty()) return URLFiles.loadURLConfig(type, null);
    URLConfig found = null;
    int best = -1;
    for (String t : URLFiles.listAvailableTypes(GlobalSettings.getGlobalTemplate())) {
      URLConfig config = URLFiles.loadURLConfig(t, null);
      // An empty domain or media type list matches anything. A null media type fails any type that
      // lists media types.
      if (config == null
          || !config.getDomains().isEmpty() && !config.getDomains().contains(url.getHost())
          || !config.getMediatypes().isEmpty() && !config.getMediatypes().contains(mediatype)) continue;
      // The scores are "default" 0, no lists 1, media types only 2, domains only 3 and both 4. On
      // a tie the type listed first is kept, because of the strict comparison.
      int score = "default".equals(t) ? 0 : 1 + (config.getDomains().isEmpty() ? 0 : 2) + (config.getMediatypes().isEmpty() ? 0 : 1);
      if (score > best) {
        found = config;
        best = score;
      }
    }
    return found;
  }

}
