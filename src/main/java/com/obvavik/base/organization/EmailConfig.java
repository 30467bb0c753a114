package com.obvavik.base.organization;

import org.w3c.dom.Element;

/**
 * The email configuration of a project, the element <code>email</code> of the organization
 * configuration of its template:
 *
 * <pre>{@code
 * <email>
 *   <dkim domain="example.org" selector="obvavik" disabled="false"/>
 *   <emails domain="example.org"/>
 *   <notifications>...</notifications>
 * </email>
 * }</pre>
 *
 * <p>The domain of <code>emails</code> is a domain of the project's email addresses; the
 * <code>notifications</code> element is kept as it is.
 */
public final class EmailConfig {

  private final String dkimDomain;
  private final String dkimSelector;
  private final Boolean dkimDisabled;
  private final String emailDomain;
  private final String notificationXML;

  /**
   * @param email The element <code>email</code>
   * @throws IllegalArgumentException If the DKIM <code>disabled</code> attribute is not a boolean
   */
  EmailConfig(Element email) {
    // The helpers accept a missing element, so an absent dkim, emails or notifications element
    // leaves its values null instead of failing.
    Element dkim = OrganizationManager.child(email, "dkim");
    this.dkimDomain = OrganizationManager.attribute(dkim, "domain");
    this.dkimSelector = OrganizationManager.attribute(dkim, "selector");
    String disabled = OrganizationManager.attribute(dkim, "disabled");
    // Only the exact lower-case words pass. "TRUE" or "yes" throws, although Boolean.valueOf would
    // read them as true or false. The value is already trimmed.
    if (disabled != null && !disabled.matches("true|false"))
      throw new IllegalArgumentException("Invalid DKIM disabled value: "+disabled);
    // Null is kept apart from false so that an absent attribute can be told from an explicit
    // false.
    this.dkimDisabled = disabled == null ? null : Boolean.valueOf(disabled);
    this.emailDomain = OrganizationManager.attribute(OrganizationManager.child(email, "emails"), "domain");
    // toXML throws IllegalArgumentException if the copy fails, which the loader logs as an
    // unreadable file.
    this.notificationXML = OrganizationManager.toXML(OrganizationManager.child(email, "notifications"));
  }

  /**
   * @return The domain of the DKIM signature, <code>null</code> if not set
   */
  public String getDKIMDomain() {
    return this.dkimDomain;
  }

  /**
   * @return The DKIM selector, <code>null</code> if not set
   */
  public String getDKIMSelector() {
    return this.dkimSelector;
  }

  /**
   * @return Whether DKIM signatures are disabled, <code>null</code> if not set
   */
  public Boolean getDKIMDisabled() {
    return this.dkimDisabled;
  }

  /**
   * @return The domain of the project's email addresses, <code>null</code> if not set
   */
  public String getEmailDomain() {
    return this.emailDomain;
  }

  /**
   * @return The <code>notifications</code> element as XML, <code>null</code> if none
   */
  public String getNotificationXML() {
    return this.notificationXML;
  }
}
