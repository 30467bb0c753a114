package com.obvavik.base.security;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How members prove who they are: by default with a password kept here, except members whose
 * email is in a domain of an outside identity provider, who sign in there and have no password to
 * set or reset here.
 *
 * <p>The domains are the global setting <code>identityProviderDomains</code>, separated by commas.
 */
public final class IdentityConfig {

  /** The email domains of outside identity providers, in lower case. */
  private final List<String> domains = new ArrayList<>();

  /**
   * Reads the configuration from the global settings.
   */
  IdentityConfig() {
    // An empty setting yields one empty entry, which is dropped below.
    for (String domain : GlobalSettings.getString("identityProviderDomains", "").split(",")) {
      String d = domain.trim().toLowerCase(Locale.ROOT);
      // "@corp.com" and "corp.com" name the same domain.
      if (d.startsWith("@")) d = d.substring(1);
      if (!d.isEmpty()) this.domains.add(d);
    }
  }

  /**
   * @param email An email address.
   * @return Whether a member with that email may have a password here.
   */
  public boolean allowsPasswordForEmail(String email) {
    int at = email == null ? -1 : email.lastIndexOf('@');
    return at < 0 || !this.domains.contains(email.substring(at + 1).trim().toLowerCase(Locale.ROOT));
  }

  /**
   * Writes the configuration as an "identity-config" object with a "password-login" field and its
   * outside "domain"s.
   *
   * @param out Where to write it.
   */
  public void output(OutputPrinter out) {
    out.startObject("identity-config");
    // The top-level flag is the default. Each listed domain overrides it with false.
    out.field("password-login", true);
    out.startCollection("domains");
    for (String domain : this.domains) {
      out.startObject("domain");
      out.field("name", domain);
      out.field("password-login", false);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
