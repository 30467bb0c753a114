package com.obvavik.base.diff;

/**
 * A version of XML content and where it comes from (its origin), for {@link OriginTracker}.
 *
 * @param <T> The type of the origin
 */
public final class TrackedContent<T> {

  private final String content;

  private final T origin;

  /**
   * @param content The XML content of the version
   * @param origin  Where it comes from, <code>null</code> if unknown
   */
  public TrackedContent(String content, T origin) {
    // Neither value is checked: the content is kept as given and is not parsed here.
    this.content = content;
    this.origin = origin;
  }

  /**
   * @return The XML content of the version
   */
  public String getContent() {
    return this.content;
  }

  /**
   * @return Where it comes from, <code>null</code> if unknown
   */
  public T getOrigin() {
    return this.origin;
  }

}
