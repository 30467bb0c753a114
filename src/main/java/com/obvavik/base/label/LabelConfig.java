package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The labels a template (project) defines, by type of labelled object.
 *
 * <p>It is printed, and stored as a file, as:
 * <pre>{@code
 * <label-config>
 *   <labels type="document">
 *     <label name="draft" description="Not final yet" color="#ff8800"/>
 *   </labels>
 * </label-config>
 * }</pre>
 */
public final class LabelConfig {

  /** The template the labels belong to, <code>null</code> for the default. */
  private final String owner;

  /** The labels of each type defined. */
  private final Map<LabelType, List<LabelInfo>> labels = new EnumMap<>(LabelType.class);

  /**
   * @param owner The template the labels belong to, <code>null</code> for the default
   */
  public LabelConfig(String owner) {
    this.owner = owner;
  }

  /**
   * @param type   The type of labelled object
   * @param labels Its labels, in order
   */
  public void set(LabelType type, List<LabelInfo> labels) {
    // The list is copied, so later changes to the caller's list do not reach this configuration.
    this.labels.put(type, new ArrayList<>(labels));
  }

  /**
   * @param type The type of labelled object
   * @return Its labels in order, <code>null</code> if the configuration does not define them
   */
  public List<LabelInfo> getLabelInfos(LabelType type) {
    return this.labels.get(type);
  }

  /**
   * @param names The names of the labels to keep, by type; types not given keep all their labels
   * @return A configuration with only those labels for those types, each defined as here (with
   *         only its name if not defined here)
   */
  public LabelConfig restrict(Map<LabelType, List<String>> names) {
    LabelConfig restricted = new LabelConfig(this.owner);
    // Types not named in the map keep the same lists as this configuration.
    restricted.labels.putAll(this.labels);
    names.forEach((type, list) -> {
      // Labels follow the order of the names given. Each name takes the first label defined with
      // that name, and a name with no definition gets no description and no color. For example,
      // DOCUMENT: [draft, x] with only draft defined gives draft as defined, then x by name only.
      List<LabelInfo> defined = this.labels.getOrDefault(type, List.of());
      restricted.labels.put(type, list.stream().map(n -> defined.stream().filter(i -> i.name().equals(n)).findFirst()
          .orElseGet(() -> new LabelInfo(n, null))).toList());
    });
    return restricted;
  }

  /**
   * Prints every type of labels defined.
   *
   * @param out Where to print
   */
  public void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * @param out   Where to print
   * @param types The types to print, <code>null</code> for all
   */
  public void print(OutputPrinter out, Collection<LabelType> types) {
    out.startObject("label-config");
    // The default configuration has a null owner.
    out.optionalField("owner", this.owner);
    out.startCollection("labels", OutputPrinter.CollectionOption.JSON_ONLY);
    // The map is an EnumMap, so types print in declaration order, whatever the order they were set
    // in.
    for (Map.Entry<LabelType, List<LabelInfo>> e : this.labels.entrySet()) {
      // With a null filter every type prints; a type missing from the configuration prints
      // nothing, even if asked for.
      if (types != null && !types.contains(e.getKey())) continue;
      out.startObject("labels");
      out.field("type", e.getKey().key());
      out.startCollection("labels", OutputPrinter.CollectionOption.JSON_ONLY);
      for (LabelInfo label : e.getValue()) {
        out.startObject("label", OutputPrinter.ObjectOption.XML_EMPTY);
        out.field("name", label.name());
        out.optionalField("description", label.description());
        out.optionalField("color", label.color());
        out.endObject();
      }
      out.endCollection();
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
