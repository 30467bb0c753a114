package com.obvavik.publish;

import com.obvavik.common.properties.GlobalSettings;

public class PublisherUtils {

  /**
   * Returns the URL to access the publisher.
   * 
   * @return URL as string
   */
  public static String getPublisherURL() {
    // Use setting "publishEngineUrl" as URL or default to localhost and "apiPort" or "webSitePort"
    String publishEngineURL = GlobalSettings.get("publishEngineUrl");
    // Without a "publishEngineUrl" setting this falls back to localhost on "apiPort", or
    // "webSitePort" if unset, plus the site prefix.
    if (publishEngineURL == null) {
      publishEngineURL = "http://localhost:" + GlobalSettings.getString("apiPort", GlobalSettings.get("webSitePort")) + GlobalSettings.getSitePrefix() + "/servlet/publisher";
    }
    return publishEngineURL;
  }
  
}
