package com.obvavik.base.document;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document configuration (<code>document-config.xml</code> of a document type) or a
 * project's publish configuration, and copies it as XML for a role.
 *
 * <p>Elements with a <code>roles</code> attribute (a comma-separated list such as
 * "manager,approver") are only kept for those roles. A <code>labels</code> element
 * (<code>&lt;labels type="document"&gt;draft,final&lt;/labels&gt;</code>) restricts the labels of
 * its type for the document type; it is copied with a <code>label</code> element for each label, as
 * the label configuration defines it. A <code>publishing</code> element lists the publishing
 * targets (<code>target</code> elements, their attributes only: <code>name</code>,
 * <code>type</code> (the action type), <code>source</code> (source types), <code>extensions</code>,
 * <code>doctypes</code>, <code>roles</code>, <code>title</code>...); with
 * <code>override="true"</code> the project's targets do not apply to the document type.
 */
public final class DocumentConfigHandler extends DefaultHandler {

  private final LabelConfig labels;

  private final String doctype;

  private Role role;

  private final XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

  /** How deep the handler is in elements left out: 0 when copying. */
  private int skip = 0;

  /** Whether the root element was written. */
  private boolean root = false;

  /** The type and text of the current labels element, <code>null</code> outside. */
  private LabelType labelType;
  private StringBuilder labelText;

  private final Map<LabelType, List<String>> labelNames = new EnumMap<>(LabelType.class);

  private boolean override = false;

  private final List<Map<String, String>> targets = new ArrayList<>();

  /**
   * @param labels  The label configuration the labels are defined in, <code>null</code> to copy
   *                <code>labels</code> elements as they are
   * @param doctype The document type configured, <code>null</code> for a project configuration
   */
  public DocumentConfigHandler(LabelConfig labels, String doctype) {
    this.labels = labels;
    this.doctype = doctype;
  }

  /**
   * @param role The role the configuration is read for, <code>null</code> for all elements
   */
  void setRole(Role role) {
    this.role = role;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Once an element is left out, all its descendants are too, whatever their roles. The counter
    // tracks open left-out elements so endElement knows when copying resumes.
    if (this.skip > 0 || !allowed(atts.getValue("roles"), this.role)) {
      this.skip++;
      return;
    }
    this.xml.openElement(localName, true);
    for (int i = 0; i < atts.getLength(); i++) this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
    // Only the root of a document type configuration gets a type attribute, and only when it has
    // none of its own.
    if (!this.root && this.doctype != null && atts.getValue("type") == null) this.xml.attribute("type", this.doctype);
    this.root = true;
    switch (localName) {
      case "labels" -> {
        // When the type gives no label type, the text is copied as it is and no label names are
        // kept for it.
        this.labelType = LabelType.forKey(atts.getValue("type"));
        // A non-null buffer marks being inside labels, and text then goes to the buffer instead of
        // the output.
        this.labelText = new StringBuilder();
      }
      // Only the exact value "true" sets override. If there are several publishing elements, the
      // last one decides.
      case "publishing" -> this.override = "true".equals(atts.getValue("override"));
      case "target" -> {
        Map<String, String> target = new LinkedHashMap<>();
        // The target's attributes are both copied to the output above and kept here in document
        // order.
        for (int i = 0; i < atts.getLength(); i++) target.put(atts.getLocalName(i), atts.getValue(i));
        this.targets.add(target);
      }
      default -> { }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.skip > 0) return;
    if (this.labelText != null) this.labelText.append(ch, start, length);
    else this.xml.writeText(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.skip > 0) {
      this.skip--;
      return;
    }
    if (this.labelText != null) {
      // Blank entries are dropped. For example, "draft, final,," gives [draft, final].
      List<String> names = Arrays.stream(this.labelText.toString().split(",")).map(String::trim).filter(n -> !n.isEmpty()).toList();
      if (this.labelType != null) this.labelNames.put(this.labelType, names);
      if (this.labels != null && this.labelType != null) {
        // The label elements written are those the label configuration gives for the restricted
        // names, in place of the raw text.
        for (LabelInfo label : this.labels.restrict(Map.of(this.labelType, names)).getLabelInfos(this.labelType)) {
          this.xml.openElement("label", false);
          this.xml.attribute("name", label.name());
          if (label.description() != null) this.xml.attribute("description", label.description());
          if (label.color() != null) this.xml.attribute("color", label.color());
          this.xml.closeElement();
        }
      } else {
        this.xml.writeText(this.labelText.toString());
      }
      // The buffer is cleared before closing, so text after the labels element goes to the output
      // again.
      this.labelText = null;
    }
    // This closes the element opened in startElement, including labels.
    this.xml.closeElement();
  }

  /**
   * @return The configuration as XML, without the elements left out for the role
   */
  String toXML() {
    return this.xml.toString();
  }

  /**
   * @return The names of the labels the configuration keeps, by type
   */
  Map<LabelType, List<String>> labelNames() {
    return this.labelNames;
  }

  /**
   * @return Whether the publishing targets of the configuration replace the project's
   */
  boolean override() {
    return this.override;
  }

  /**
   * @return The publishing targets read, their attributes in order
   */
  List<Map<String, String>> targets() {
    return this.targets;
  }

  /**
   * @return The names of the targets the configuration defines: a project target of the same
   *         name does not apply
   */
  public Set<String> overrideTargets() {
    // The set keeps the first-seen order and drops repeated names. Targets without a name are left
    // out.
    Set<String> names = new LinkedHashSet<>();
    for (Map<String, String> target : this.targets) {
      if (target.get("name") != null) names.add(target.get("name"));
    }
    return names;
  }

  /**
   * @param target      The attributes of a publishing target
   * @param actiontypes The action types asked for (comma-separated), <code>null</code> for any
   * @param sourcetypes The source types asked for (comma-separated), <code>null</code> for any
   * @param ext         The extension of the source, <code>null</code> for any
   * @param doctype     The document type of the source, <code>null</code> for any
   * @param role        The role of the member, <code>null</code> for any
   * @return Whether the target is for them: each attribute it has names one of the values asked for
   */
  public static boolean accepts(Map<String, String> target, String actiontypes, String sourcetypes, String ext,
      String doctype, Role role) {
    // An attribute the target lacks accepts any value, so a target without roles is for every
    // role.
    return allowed(target.get("roles"), role) && matches(target.get("type"), actiontypes)
        && matches(target.get("source"), sourcetypes) && matches(target.get("extensions"), ext)
        && matches(target.get("doctypes"), doctype);
  }

  /**
   * Prints publishing targets in a <code>publishing</code> object.
   *
   * @param out        Where to print
   * @param attributes The fields of the publishing object, in order
   * @param targets    The targets
   */
  public static void printPublishing(OutputPrinter out, Map<String, String> attributes, List<Map<String, String>> targets) {
    out.startObject("publishing");
    attributes.forEach(out::field);
    out.startCollection("targets", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map<String, String> target : targets) {
      out.startObject("target", OutputPrinter.ObjectOption.XML_EMPTY);
      target.forEach(out::field);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * @return The publishing targets as XML
   */
  static String publishing(Map<String, String> attributes, List<Map<String, String>> targets) {
    XMLOutputPrinter out = new XMLOutputPrinter();
    printPublishing(out, attributes, targets);
    out.flush();
    return out.toString();
  }

  /** Whether roles (comma-separated, <code>null</code> for all) include the role (<code>null</code> for any). */
  private static boolean allowed(String roles, Role role) {
    // For example, roles "manager,approver" allow a role whose attribute is "approver". Without a
    // roles attribute, or without a role, everything is allowed.
    return roles == null || role == null || matches(roles, role.attribute());
  }

  /** Whether values declared (comma-separated) include one of those asked for; <code>null</code> for either matches all. */
  private static boolean matches(String declared, String asked) {
    // A missing value on either side matches everything, so a target without extensions accepts
    // any source extension.
    if (Strings.isEmpty(declared) || Strings.isEmpty(asked)) return true;
    // Both sides are trimmed, but the comparison is case-sensitive. For example, declared "psml,
    // docx" with asked "docx" matches, while asked "DOCX" does not.
    List<String> values = Arrays.stream(declared.split(",")).map(String::trim).toList();
    return Arrays.stream(asked.split(",")).map(String::trim).anyMatch(values::contains);
  }

}
