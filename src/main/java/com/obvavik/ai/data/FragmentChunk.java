package com.obvavik.ai.data;

/**
 * A piece of a fragment's text, small enough to embed.
 *
 * @param fragmentId The id of the fragment it comes from.
 * @param text       Its text.
 * @param sequence   Its position among the chunks of the fragment, from 0.
 */
public record FragmentChunk(String fragmentId, String text, int sequence) {

  /**
   * @return Whether it has no text to embed.
   */
  public boolean isEmpty() {
    // Blank rather than empty: a chunk of only spaces, tabs or line ends also counts as having
    // nothing to embed.
    return this.text.isBlank();
  }

  /**
   * @param newText The text to hold instead.
   * @return The same chunk with another text.
   */
  public FragmentChunk withText(String newText) {
    // Keeps the fragment id and sequence, so the new chunk differs from this one only in its text.
    return new FragmentChunk(this.fragmentId, newText, this.sequence);
  }
}
