package com.obvavik.mail;

import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks email addresses against the configured email domains and keeps a cache of host names.
 */
public final class MailHosts {
  
  /**
   * General logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MailHosts.class);

  /**
   * Cache stored locally to avoid having to reload them every time.
   */
  public static Collection<String> internalHosts = null;
  
  /**
   * Checks if an email address has an allowed domain.
   *
   * <p>This is done in many areas, hence the need for a single method that checks against
   * configured domains.
   * 
   * @param emailAddress An email address.
   * @param db           The database used to load the hosts.
   * 
   * @return <code>true</code> if it's valid; <code>false</code> otherwise.
   * 
   * @throws DatabaseException Should there be any problem connecting to the database.
   */
  public static boolean isValid(String emailAddress, Database db) throws DatabaseException {
    if (Strings.isEmpty(emailAddress)) return false;
    
    String emailDomain = GlobalSettings.get("emailDomain");
    List<String> allowedDomains = new ArrayList<>();
    // "pshosts" means every host in the database is an allowed domain, in place of a single
    // configured domain.
    if ("pshosts".equals(emailDomain)) {      
      allowedDomains.addAll(loadHosts(db));
    } else {
      // If emailDomain is unset, null is added, and the match test below then checks for a literal
      // "@null".
      allowedDomains.add(emailDomain);
    }

    // Check against organizations email config
    OrganizationManager org_manager = OrganizationManager.instance();
    Set<String> configs = org_manager.getEmailConfigTemplates();
    for (String template : configs) {
      EmailConfig config = org_manager.getEmailConfig(template);
      if (config != null && config.getEmailDomain() != null) {
        allowedDomains.add(config.getEmailDomain());
      }
    }

    LOGGER.debug("Checking domain of email for: {}", emailAddress);
    for (String domain : allowedDomains) {
      // The match is exact and case sensitive, so subdomains and different capitalisation do not
      // match.
      if (emailAddress.endsWith("@"+domain)) {
        return true;
      }
    }

    return false;
  }

  private static Collection<String> loadHosts(Database db) throws DatabaseException {
    // Once loaded, the hosts are reused until clearInternalHosts is called, so new hosts are not
    // seen before then.
    if (internalHosts != null) return internalHosts;

    Collection<String> hosts = new ArrayList<>();    
    for (Host h : DatabaseQuery.getAllHostsAlpha(db, false, -1, -1, false)) {
      hosts.add(h.getName());
    }
    internalHosts = hosts;
    return hosts;
  }
  
  /**
   * Clears the local cache of internal hosts, forcing a reload from the database.
   */
  public static void clearInternalHosts() {
    internalHosts = null;
  }

}
