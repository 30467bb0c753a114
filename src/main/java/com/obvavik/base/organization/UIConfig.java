package com.obvavik.base.organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The UI configuration of the organization, the element <code>ui</code> of its configuration:
 *
 * <pre>{@code
 * <ui>
 *   <style theme="red"/>
 *   <images logo-filename="logo.svg" icon-filename="favicon.svg"/>
 *   <legal><document name="terms" title="Terms of use" agree-on="register"/></legal>
 *   <account-home>...</account-home>
 * </ui>
 * }</pre>
 *
 * <p>Images are files of the template's <code>organization/style</code> folder; the
 * <code>account-home</code> element is kept as it is.
 */
public final class UIConfig {

  /**
   * The colour themes of the UI.
   */
  public enum Theme {
    /** No theme chosen (the default blue). */
    ANY, BLUE, RED, GREEN, STEEL, PURPLE, TEAL, YELLOW, CONTRAST;

    /** @return The name used in the configuration, e.g. "red" */
    @Override
    public String toString() {
      // The file's theme is upper-cased before lookup, so "Red" and "red" both give RED, and "any"
      // gives ANY.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /**
   * A legal document of the organization, which members may have to agree on.
   */
  public static final class LegalDocument {

    private final String name;
    private final String title;
    private final String agreeOn;

    /**
     * Each attribute may be null; nothing is checked here.
     */
    LegalDocument(Element document) {
      this.name = OrganizationManager.attribute(document, "name");
      this.title = OrganizationManager.attribute(document, "title");
      this.agreeOn = OrganizationManager.attribute(document, "agree-on");
    }

    /** @return The name of the document (of its markdown file), <code>null</code> if not set */
    public String getName() {
      return this.name;
    }

    /** @return Its title, <code>null</code> if not set */
    public String getTitle() {
      return this.title;
    }

    /** @return When members must agree on it, <code>null</code> if not set */
    public String getAgreeOn() {
      return this.agreeOn;
    }
  }

  private final Theme theme;
  private final String logo;
  private final String icon;
  private final List<LegalDocument> legal = new ArrayList<>();
  private final String accountHome;

  /**
   * @param ui The element <code>ui</code>, <code>null</code> for the defaults
   * @throws IllegalArgumentException If the theme is unknown
   */
  UIConfig(Element ui) {
    // A missing style element or theme attribute gives null here, and so ANY.
    String theme = OrganizationManager.attribute(OrganizationManager.child(ui, "style"), "theme");
    // An unknown theme makes valueOf throw IllegalArgumentException, which the loader logs before
    // falling back to the default UI.
    this.theme = theme == null ? Theme.ANY : Theme.valueOf(theme.toUpperCase(Locale.ROOT));
    Element images = OrganizationManager.child(ui, "images");
    this.logo = OrganizationManager.attribute(images, "logo-filename");
    this.icon = OrganizationManager.attribute(images, "icon-filename");
    for (Element document : OrganizationManager.children(OrganizationManager.child(ui, "legal"), "document")) {
      // Documents keep their order in the file.
      this.legal.add(new LegalDocument(document));
    }
    // A copy failure in toXML also surfaces as IllegalArgumentException.
    this.accountHome = OrganizationManager.toXML(OrganizationManager.child(ui, "account-home"));
  }

  /**
   * @return The colour theme, {@link Theme#ANY} if not set
   */
  public Theme getTheme() {
    return this.theme;
  }

  /**
   * @return The file name of the logo, <code>null</code> if not set
   */
  public String getLogo() {
    return this.logo;
  }

  /**
   * @return The file name of the favicon (SVG), <code>null</code> if not set
   */
  public String getIcon() {
    return this.icon;
  }

  /**
   * @return The legal documents
   */
  public List<LegalDocument> getLegalDocuments() {
    // A read-only view over a list that does not change after construction.
    return Collections.unmodifiableList(this.legal);
  }

  /**
   * @return The <code>account-home</code> element as XML, <code>null</code> if none
   */
  public String getAccountHomeXML() {
    return this.accountHome;
  }
}
