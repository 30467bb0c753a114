package com.obvavik.ai.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text of a prompt template with placeholders such as <code>{{ question }}</code>, which are
 * replaced by the values of the parameters of the same name (a missing one by nothing).
 *
 * @param template The text with its placeholders.
 */
public record TextTemplate(String template) implements ContentTemplate {

  /** A template without text. */
  public static final TextTemplate EMPTY = new TextTemplate("");

  /**
   * A name starts with a letter or underscore and goes on with letters, digits, '_', '.' or '-'.
   * Spaces inside the braces are ignored, so "{{ user.name }}" yields "user.name".
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\p{L}_][\\p{L}0-9_.-]*)\\s*}}");

  public TextTemplate {
    Objects.requireNonNull(template, "template cannot be null");
  }

  /**
   * @param parameters The values of the placeholders.
   * @return The text with its placeholders replaced.
   */
  public String toPrompt(Map<String, String> parameters) {
    Matcher m = PLACEHOLDER.matcher(this.template);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      // The value is quoted so that a '$' or '\' in it is inserted as is rather than read as a
      // group reference.
      m.appendReplacement(out, Matcher.quoteReplacement(parameters.getOrDefault(m.group(1), "")));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * @return The text with its placeholders replaced, none when it is empty.
   */
  @Override
  public List<Content> getContents(Map<String, String> parameters) {
    String text = toPrompt(parameters);
    return text.isEmpty() ? List.of() : List.of(new TextContent(text));
  }

  /**
   * @return The names of the placeholders, in order.
   */
  @Override
  public List<String> placeholders() {
    // A name used twice is listed twice.
    List<String> names = new ArrayList<>();
    Matcher m = PLACEHOLDER.matcher(this.template);
    while (m.find()) names.add(m.group(1));
    return names;
  }

}
