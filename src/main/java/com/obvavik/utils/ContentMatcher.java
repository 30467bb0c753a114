package com.obvavik.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the locations of a term in a block of text, according to {@link MatchOptions}.
 */
public final class ContentMatcher {

  private final Pattern pattern;

  /**
   * @param term    The term to find
   * @param options How to match it
   */
  public ContentMatcher(String term, MatchOptions options) {
    // LITERAL makes regex characters in the term plain text. UNICODE_CASE extends case folding
    // beyond ASCII.
    int flags = Pattern.LITERAL | (options.isIgnoreCase() ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    this.pattern = Pattern.compile(term, flags);
  }

  /**
   * @return true if the text holds the term
   */
  public boolean hasMatch(String text) {
    return this.pattern.matcher(text).find();
  }

  /**
   * @param text    The text to search
   * @param context The number of characters kept on each side of the first match in the extract
   * @return The locations of the term in the text and an extract around the first
   */
  public MatchResult getResult(String text, int context) {
    List<MatchLocation> locations = new ArrayList<>();
    Matcher m = this.pattern.matcher(text);
    while (m.find()) locations.add(new MatchLocation(m.start(), m.end()));
    String extract = "";
    if (!locations.isEmpty()) {
      MatchLocation first = locations.get(0);
      // With a match at 10 to 15, a context of 5 and a 30 character text, the extract is "..."
      // plus text 5 to 20 plus "...".
      int from = Math.max(0, first.getStart() - context);
      int to = Math.min(text.length(), first.getEnd() + context);
      extract = (from > 0 ? "..." : "") + text.substring(from, to) + (to < text.length() ? "..." : "");
    }
    return new MatchResult(locations, extract);
  }

  /**
   * The matches in a text and an extract of it.
   */
  public record MatchResult(List<MatchLocation> locations, String extract) {
  }

  /**
   * The location of a match: from start (inclusive) to end (exclusive) in a running index.
   */
  public static final class MatchLocation {

    private final int start;

    private final int end;

    public MatchLocation(int start, int end) {
      this.start = start;
      this.end = end;
    }

    public int getStart() {
      return this.start;
    }

    public int getEnd() {
      return this.end;
    }

    /**
     * @return The length of the match
     */
    public int length() {
      return this.end - this.start;
    }

    /**
     * @return This location moved by delta characters
     */
    public MatchLocation offset(int delta) {
      // This returns a new location; locations are never changed in place.
      return new MatchLocation(this.start + delta, this.end + delta);
    }

    /**
     * @param text   A piece of text
     * @param offset The index of the text's first character
     * @return true if the match overlaps the text
     */
    public boolean inRange(String text, int offset) {
      // The ranges are half-open, so a match that ends exactly at offset does not overlap.
      return this.start < offset + text.length() && this.end > offset;
    }

    /**
     * @return The part of the text (relative to this location) the match covers
     */
    public String substring(String text) {
      // The location must already be relative to this text, for instance through offset(-offset).
      // Bounds are clamped so that an overlapping match gives only its covered part.
      return text.substring(Math.max(0, this.start), Math.min(text.length(), this.end));
    }

  }

}
