/*
 * Builds SVG fallback images, either a fixed "no preview" icon or a PSML cover drawn from a
 * background colour and a word-wrapped title, and wraps them as GeneratedImage entities for HTTP
 * responses. get dispatches on Type; the PSML path fills in defaults for null colour and title,
 * then psmlNoCover assembles the SVG with XmlStringBuilder. It picks the text colour by luminance,
 * wraps the title with wrapTitle and lays the lines out through appendTitle. Each GeneratedImage
 * reports a constant last-modified time and an ETag built from its tag key and encoded byte
 * length.
 */
package com.obvavik.display;

import com.obvavik.common.http.EntityInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.xml.XmlStringBuilder;

/**
 * Generated fallback SVG images.
 */
final class FallbackThumbnail {

  static final String MEDIA_TYPE = "image/svg+xml;charset=UTF-8";
  /**
   * Every generated image reports this same timestamp, so lastModified never tells images apart;
   * only the ETag does.
   */
  private static final long LAST_MODIFIED = 0L;
  /**
   * Limits passed to wrapTitle: a title is cut to at most five lines of at most sixteen characters
   * each.
   */
  private static final int MAX_CHARS_PER_LINE = 16;
  private static final int MAX_TITLE_LINES = 5;
  private static final int TITLE_FONT_SIZE = 32;
  private static final int TITLE_LINE_HEIGHT = 48;
  /**
   * Baseline of the middle title line; appendTitle shifts the first baseline up from here so the
   * block of lines is centred on it.
   */
  private static final int TITLE_AREA_CENTER_Y = 144;
  /**
   * Path data for the mark drawn in the 300 by 400 view box; psmlNoCover emits it last so it
   * paints over the background, gradient and title.
   */
  private static final String COVER_PATH_D = """
      M 232.805 400 C 234.149 398.279 235.537 396.59 236.977 394.939 C 234.015 396.788 230.965 398.46 \
      227.854 400 L 191.057 400 C 202.146 390.602 212.917 381.088 225.879 375.724 C 204.423 378.746 \
      182.088 376.043 161.412 377.596 C 142.582 379.011 127.505 389.872 109.074 392.667 C 92.923 395.143 \
      76.121 395.885 60.687 391.105 C 71.909 382.315 87.136 376.417 104.678 373.689 C 119.66 371.451 \
      135.506 374.789 151.368 372.41 C 175.831 368.864 196.593 354.605 221.206 353.053 C 209.055 347.505 \
      195.222 346.243 181.697 341.169 C 168.715 336.426 157.088 330.912 142.242 330.022 C 125.46 329.056 \
      110.356 330.636 95.959 326.816 C 89.462 324.991 83.09 322.74 76.887 320.08 C 71.444 317.816 64.461 \
      315.815 61.286 310.112 C 75.56 306.367 96.8 307.371 111.039 310.089 C 122.576 312.414 132.284 319.038 \
      143.903 322.472 C 169.737 330.259 196.439 322.906 225.393 329.717 C 202.952 317.664 185.038 \
      292.721 158.63 281.263 C 144.817 275.321 130.964 271.832 118.678 263.471 C 107.574 256.063 95.242 \
      248.078 89.817 235.192 C 104.31 237.156 118.284 241.905 130.971 249.181 C 143.5 255.814 151.899 \
      265.803 162.562 274.284 C 183.984 291.539 214.229 293.795 238.037 310.201 C 218.926 288.096 210.596 \
      260.279 190.508 240.994 C 180.909 231.839 169.232 224.696 160.966 213.509 C 152.552 202.334 145.116 \
      190.341 140.987 174.909 C 147.896 175.949 153.681 180.786 158.803 184.709 C 163.935 188.779 169.401 \
      194.309 173.998 199.162 C 183.85 209.711 189.716 223.528 197.56 236.009 C 212.919 260.55 240.442 \
      274.003 256.294 296.205 C 245.09 269.644 246.484 236.789 234.462 213.186 C 228.733 202.18 221.237 \
      192.347 217.03 178.85 C 212.851 165.722 208.7 151.997 210.802 135.5 C 221.172 143.045 226.847 \
      155.309 232.556 168.029 C 238.641 181.83 238.775 196.45 242.64 213.314 C 248.975 241.281 270.799 \
      261.92 277.21 287.95 C 275.463 261.719 288.139 236.705 286.098 208.564 C 285.116 195.493 280.221 \
      182.717 280.204 169.648 C 280.128 151.832 283.28 136.442 290.001 122.128 C 297.261 134.723 299.44 \
      150.9 299.515 169.682 C 299.57 184.234 292.566 199.761 292.617 216.244 C 292.613 227.085 295.702 \
      237.548 297.273 248.569 C 298.713 259.18 300 280.427 300 280.427 L 300 400 L 232.805 400 Z""";

  private FallbackThumbnail() {}

  enum Type {
    GENERIC,
    PSML_NO_COVER
  }

  /**
   * Returns the fallback image of the given type.
   */
  static GeneratedImage get(Type type, @Nullable String backgroundColor, @Nullable String title) {
    // The switch covers both enum constants; GENERIC ignores the colour and title arguments.
    return switch (type) {
      case GENERIC -> new GeneratedImage(generic(), "generic");
      case PSML_NO_COVER -> psmlNoCoverImage(backgroundColor, title);
    };
  }

  /**
   * Returns the fallback image of the given type without background color or title.
   */
  static GeneratedImage get(Type type) {
    return get(type, null, null);
  }

  private static String generic() {
    // "No preview" icon with light and dark mode colors.
    return """
        <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 512 512" role="img" \
        aria-label="No preview available">
          <style>
            path { fill: #efefef; }
            @media (prefers-color-scheme: dark) {
              path { fill: #272727; }
            }
          </style>
          <path d="M 224 160 C 224 177.7 209.7 192 192 192 C 174.3 192 160 177.7 160 160 C 160 142.3 174.3 128 \
        192 128 C 209.7 128 224 142.3 224 160 Z M 448 242.4 L 448 384 L 192.2 384 L 379.8 196.4 C 407.6 205.7 \
        424.3 227.9 448 242.4 Z M 64 384 L 64 352 C 80.3 348.4 95.7 343.5 110.4 337.8 L 64.2 384 Z M 192 256 C \
        176.7 268.7 122.7 311.8 64 320.6 L 64 270.3 C 93.9 245.2 106.3 224 130 224 C 159.1 224 192.3 255.8 192 \
        256 Z M 64 64 L 384.2 64 L 352.2 96 L 64 96 C 46.3 96 32 110.3 32 128 L 32 384 C 32 392.9 35.6 400.9 41.5 \
        406.7 L 19.7 428.5 C 19.4 428.8 19.2 429.1 18.9 429.4 C 7.2 417.8 0 401.7 0 384 L 0 128 C 0 92.7 28.7 \
        64 64 64 Z M 512 128 L 512 384 C 512 419.3 483.3 448 448 448 L 128.2 448 L 160.2 416 L 448 416 C 465.7 \
        416 480 401.7 480 384 L 480 128 C 480 119.2 476.5 111.2 470.7 105.5 L 492.5 83.7 C 492.8 83.4 493 83.1 \
        493.3 82.8 C 504.8 94.4 512 110.4 512 128 Z M 454.7 34.6 L 477.3 57.2 C 480.4 60.4 480.4 65.4 477.3 68.6 \
        L 68.5 477.3 C 65.4 480.5 60.4 480.5 57.2 477.3 L 34.6 454.7 C 31.5 451.6 31.5 446.5 34.6 443.4 L 443.4 \
        34.6 C 446.5 31.5 451.6 31.5 454.7 34.6 Z" />
        </svg>
        """;
  }

  private static GeneratedImage psmlNoCoverImage(@Nullable String backgroundColor, @Nullable String title) {
    // A non-null colour is later split by coverTextColor as "#rrggbb", so callers must pass that
    // form or null; null becomes "transparent".
    String color = backgroundColor == null ? "transparent" : backgroundColor;
    String safeTitle = title == null ? "" : title;
    // The tag key drops the '#', so "#336699" gives "psml-no-cover-336699"; the title is not part
    // of the key, and eTag appends the byte length.
    return new GeneratedImage(psmlNoCover(color, safeTitle), "psml-no-cover-" + color.replace("#", ""));
  }

  private static String psmlNoCover(String backgroundColor, String title) {
    String textColor = coverTextColor(backgroundColor);
    List<String> lines = wrapTitle(title, MAX_CHARS_PER_LINE, MAX_TITLE_LINES);

    XmlStringBuilder xml = new XmlStringBuilder();
    xml.openElement("svg").attribute("xmlns", "http://www.w3.org/2000/svg").attribute("viewBox", "0 0 300 400")
        .attribute("role", "img").attribute("aria-label", "PSML document");
    xml.openElement("style");
    // The colour is placed in a CSS custom property that the first rect reads through
    // var(--cover-background).
    xml.text("""
        :root {
          --cover-background: %s;
          --cover-gradient-end: rgba(0,0,0,.125);
          --cover-mark: rgba(0,0,0,.1);
        }
        rect { stroke-width: 0px; }
        path { fill: var(--cover-mark); }
        """.formatted(backgroundColor));
    xml.closeElement();
    xml.openElement("defs");
    // A vertical gradient from (150,0) to (150,400) fades from transparent at the top to a
    // translucent dark tone at the bottom.
    xml.openElement("linearGradient").attribute("gradientUnits", "userSpaceOnUse").attribute("x1", 150L)
        .attribute("y1", 0L).attribute("x2", 150L).attribute("y2", 400L).attribute("id", "gradient-0");
    xml.openElement("stop").attribute("offset", "0").attribute("style", "stop-color: transparent").closeElement();
    xml.openElement("stop").attribute("offset", "1").attribute("style", "stop-color: var(--cover-gradient-end)")
        .closeElement();
    xml.closeElement();
    xml.closeElement();
    // SVG paints in document order, so the gradient rect must follow the background rect to shade
    // it.
    xml.openElement("rect").attribute("width", 300L).attribute("height", 400L).attribute("style",
        "fill: var(--cover-background);").closeElement();
    xml.openElement("rect").attribute("width", 300L).attribute("height", 400L).attribute("style",
        "fill: url(#gradient-0);").closeElement();
    // The title comes after both rects so it is drawn above them, and before the path so the mark
    // overlays it.
    appendTitle(xml, lines, textColor);
    xml.openElement("path").attribute("d", COVER_PATH_D).attribute("style", "stroke-width: 0.716;")
        .attribute("fill-rule", "evenodd").attribute("clip-rule", "evenodd").attribute("fill", "rgba(0,0,0,.1)")
        .closeElement();
    xml.closeElement();
    return xml.toString();
  }

  private static void appendTitle(XmlStringBuilder xml, List<String> lines, String textColor) {
    // An empty title yields no lines, and then no text element is written at all.
    if (lines.isEmpty()) return;
    int firstBaseline = TITLE_AREA_CENTER_Y - ((lines.size() - 1) * TITLE_LINE_HEIGHT) / 2;
    xml.openElement("text").attribute("text-anchor", "middle")
        .attribute("font-family", "system-ui, -apple-system, 'Segoe UI', sans-serif")
        .attribute("font-size", TITLE_FONT_SIZE).attribute("font-weight", "600").attribute("fill", textColor);
    for (int i = 0; i < lines.size(); i++) {
      int y = firstBaseline + i * TITLE_LINE_HEIGHT;
      // x = 150 is the horizontal centre of the 300-wide view box, and text-anchor middle centres
      // each line on it.
      xml.openElement("tspan").attribute("x", 150L).attribute("y", y).text(lines.get(i)).closeElement();
    }
    xml.closeElement();
  }

  private static String coverTextColor(String backgroundColor) {
    // With no background colour the cover is transparent, so light text is used.
    if ("transparent".equals(backgroundColor)) return "rgba(255,255,255,.95)";
    // Worked example for "#336699": r = 51, g = 102, b = 153, so the luminance is (15.249 + 59.874
    // + 17.442) / 255 ≈ 0.363, which is not above 0.5, so the text is light.
    int r = Integer.parseInt(backgroundColor.substring(1, 3), 16);
    int g = Integer.parseInt(backgroundColor.substring(3, 5), 16);
    int b = Integer.parseInt(backgroundColor.substring(5, 7), 16);
    double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255;
    return luminance > 0.5 ? "rgba(0,0,0,.75)" : "rgba(255,255,255,.95)";
  }

  private static List<String> wrapTitle(String title, int maxChars, int maxLines) {
    // Returning an immutable empty list lets appendTitle skip the title.
    if (title.isEmpty()) return List.<String>of();
    String[] words = title.split("\\s+");
    List<String> lines = new ArrayList<>();
    StringBuilder line = new StringBuilder();
    for (String word : words) {
      // Once the line limit is reached, the remaining words are dropped silently, without any
      // ellipsis.
      if (lines.size() >= maxLines) break;
      // A word longer than the limit keeps its first maxChars - 1 characters plus "…", so
      // "Internationalisation" becomes "Internationalis…" at exactly 16 characters.
      String w = word.length() > maxChars ? word.substring(0, maxChars - 1) + "…" : word;
      if (line.isEmpty()) {
        line.append(w);
      } else if (line.length() + 1 + w.length() <= maxChars) {
        line.append(' ').append(w);
      } else {
        lines.add(line.toString());
        line = new StringBuilder(w);
      }
    }
    // The last partial line is added only if there is room, so the result never exceeds maxLines.
    if (!line.isEmpty() && lines.size() < maxLines) {
      lines.add(line.toString());
    }
    return lines;
  }

  /**
   * Generated image payload with cache metadata.
   *
   * @param bytes  UTF-8 SVG document.
   * @param tagKey Key included in the ETag of the generated image.
   */
  record GeneratedImage(byte[] bytes, String tagKey) implements EntityInfo {
    /**
     * The SVG is encoded as UTF-8 to match the charset declared in MEDIA_TYPE.
     */
    private GeneratedImage(String svg, String tagKey) {
      this(svg.getBytes(StandardCharsets.UTF_8), tagKey);
    }

    @Override
    public long lastModified() {
      return LAST_MODIFIED;
    }

    @Override
    public String mediaType() {
      return MEDIA_TYPE;
    }

    @Override
    public String eTag() {
      // For example, a tag key of "psml-no-cover-336699" and an encoding of N bytes give the
      // quoted ETag "fallback-psml-no-cover-336699-N".
      return "\"fallback-" + this.tagKey + "-" + this.bytes.length + "\"";
    }
  }
}
