// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.util.Map;
import java.util.TreeMap;

/**
 * The query parameters of a request, in the order of their names (as they are signed).
 *
 * @param values The values by name.
 */
public record Parameters(Map<String, String> values) {

  /** No parameter. */
  public static final Parameters NONE = new Parameters(Map.of());

  /**
   * @param nameValues Names and values in turn.
   * @return The parameters.
   */
  public static Parameters of(String... nameValues) {
    Map<String, String> values = new TreeMap<>();
    for (int i = 0; i + 1 < nameValues.length; i += 2) {
      values.put(nameValues[i], nameValues[i + 1]);
    }
    return new Parameters(values);
  }

  /**
   * @return The query string, names and values encoded as AWS signs them, e.g. "maxResults=50".
   */
  public String toQuery() {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> e : new TreeMap<>(this.values).entrySet()) {
      if (!query.isEmpty()) query.append('&');
      query.append(Utils.uriEncode(e.getKey(), true)).append('=').append(Utils.uriEncode(e.getValue(), true));
    }
    return query.toString();
  }

}
