package com.obvavik.base.url;

import com.obvavik.base.document.DocumentConfigHandler;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a type of URLs, from its file <code>url/[type]/url-config.xml</code>:
 * <pre>{@code
 * <url-config>
 *   <domain name="example.org"/>
 *   <mediatype name="text/html"/>
 *   <labels type="document">news,blog</labels>
 *   <publishing><target name="export" type="export" roles="manager"/></publishing>
 * </url-config>
 * }</pre>
 * A URL is of the type if its host is one of the domains and its media type one of the media
 * types (any, if none is listed).
 */
public final class URLConfig {

  private final String type;

  /**
   * Filled by URLFiles while parsing, hence package-private. Empty means any host.
   */
  final List<String> domains = new ArrayList<>();

  /**
   * Empty means any media type.
   */
  final List<String> mediatypes = new ArrayList<>();

  /** The labels of the type by label type, from the label configuration given. */
  final Map<LabelType, List<String>> labelNames = new EnumMap<>(LabelType.class);

  /**
   * One map per target element, holding its attributes in file order, e.g. name=export,
   * type=export, roles=manager.
   */
  final List<Map<String, String>> targets = new ArrayList<>();

  private final LabelConfig labels;

  /**
   * @param type   The URL type
   * @param labels The label configuration to print, <code>null</code> for none
   */
  URLConfig(String type, LabelConfig labels) {
    this.type = type;
    this.labels = labels;
  }

  /**
   * @return The URL type
   */
  public String getURLType() {
    return this.type;
  }

  /**
   * @return The hosts of URLs of the type, empty for any
   */
  public List<String> getDomains() {
    return this.domains;
  }

  /**
   * @return The media types of URLs of the type, empty for any
   */
  public List<String> getMediatypes() {
    return this.mediatypes;
  }

  /**
   * Prints the configuration, with its labels when a label configuration was given.
   *
   * @param out Where to print
   */
  public void print(OutputPrinter out) {
    out.startObject("url-config");
    out.field("type", this.type);
    out.field("domains", this.domains.toArray(new String[0]));
    out.field("mediatypes", this.mediatypes.toArray(new String[0]));
    if (this.labels != null) this.labels.restrict(this.labelNames).print(out);
    out.endObject();
  }

  /**
   * Prints the publishing targets of the type for a role.
   *
   * @param out  Where to print
   * @param role The role of the member
   */
  public void printPublishing(UniversalPrinter out, Role role) {
    // Only targets the role accepts are listed. The urltype entry names the type in the output.
    DocumentConfigHandler.printPublishing(out, Map.of("urltype", this.type),
        this.targets.stream().filter(t -> DocumentConfigHandler.accepts(t, null, null, null, null, role)).toList());
    // Flushed so the targets are written before the caller goes on.
    out.flush();
  }

}
