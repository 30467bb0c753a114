package com.obvavik.ai.core;

import com.obvavik.ai.prompt.DataContent;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

/**
 * Manager for loading AI attachments.
 *
 */
public final class AttachmentManager {

  /**
   * Longest side, in pixels, that an image may keep before resizeIfNeeded scales it down.
   */
  private static final int MAX_IMAGE_DIMENSION = 1568;

  /**
   * Shared by every PSML-to-markdown conversion: metadata is dropped, images are left out,
   * captions are kept and cross-references become bold text.
   */
  private static final MarkdownOutputOptions OUTPUT_OPTIONS = MarkdownOutputOptions.defaultOptions()
      .metadata(false)
      .captions(true)
      .image(MarkdownOutputOptions.ImageFormat.NONE)
      .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
      .xref(MarkdownOutputOptions.XrefFormat.BOLD_TEXT);

  /**
   * Checked by isSupportedType. It lists no PDF, although asDataURI encodes PDF, and asMarkdown
   * accepts only the text and PSML types from this list.
   */
  private static final List<String> SUPPORTED = List.of(
      "text/plain",
      "text/html",
      "application/xml",
      "application/vnd.obvavik.psml+xml",
      "image/png",
      "image/jpeg",
      "image/gif",
      "image/webp"
  );

  private final Database db;
  private final Group group;
  private final Member member;

  /**
   * Optional. When it is null, text and markdown are returned unredacted, and images and other
   * binaries are never redacted.
   */
  private @Nullable RedactionEngine redactionEngine = null;

  public AttachmentManager(final Database db, final Group group, final Member member) {
    this.db = db;
    this.group = group;
    this.member = member;
  }

  public @Nullable RedactionEngine getRedactionEngine() {
    return this.redactionEngine;
  }

  public void setRedactionEngine(@Nullable RedactionEngine redactionEngine) {
    this.redactionEngine = redactionEngine;
  }

  /*
   * Static methods
   */

  /**
   * Checks whether the specified URI is supported by this manager.
   *
   * @param uri the URI of the attachment
   *
   * @return true if supported; false otherwise
   */
  public static boolean isSupportedType(URI uri) {
    String mediatype = uri.getType();
    return SUPPORTED.contains(mediatype);
  }

  public static List<String> listSupported() {
    return SUPPORTED;
  }

  /*
   * Instance methods
   */

  /**
   * Loads an attachment as a data URI, potentially redacting content if a redaction engine is set.
   *
   * @param uri The URI of the document to load
   *
   * @return A data URI with the attachment's content
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String asDataURI(URI uri) throws URIException, IOException {
    // Uses a blank publication for the manager's group and no serialization parameters.
    return asDataURI(uri, Publications.blank(uri, this.group), null);
  }

  /**
   * Loads an attachment as a data URI, potentially redacting content if a redaction engine is set.
   *
   * @param uri        The URI of the document to load
   * @param publication The publication definition
   * @param parameters The parameters to use when serializing PSML documents
   *
   * @return A data URI with the attachment's content
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String asDataURI(URI uri, @Nullable Publication publication, @Nullable Map<String, String> parameters) throws URIException, IOException {
    String mediaType = uri.getType();
    String dataUri = switch (mediaType) {
      // A null publication falls back to a blank one, so the PSML path always gets a non-null
      // publication.
      case "application/vnd.obvavik.psml+xml" -> encodePSMLAsDataURI(uri, publication == null ? Publications.blank(uri, group) : publication, parameters);
      // PDF is accepted here even though SUPPORTED does not list it.
      case "application/pdf",
           "image/png",
           "image/jpeg",
           "image/gif",
           "image/webp" -> encodeBinaryAsDataURI(uri);
      case "text/plain",
           "text/html",
           "application/xml" -> encodeTextAsDataURI(uri);
      // Any type not listed in the cases fails as IllegalArgumentException rather than
      // URIException or IOException.
      default -> throw new IllegalArgumentException("Unsupported media type: " + mediaType);
    };
    return dataUri;
  }

  /**
   * Loads an attachment as markdown, potentially redacting content if a redaction engine is set.
   *
   * @param uri The URI of the document to load
   *
   * @return the markdown form of the contents
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String asMarkdown(URI uri) throws URIException, IOException {
    return asMarkdown(uri, Publications.blank(uri, this.group), null);
  }

  /**
   * Loads an attachment as markdown, potentially redacting content if a redaction engine is set.
   *
   * @param uri        The URI of the document to load
   * @param publication The publication definition
   * @param parameters The parameters to use when serializing PSML documents
   *
   * @return the markdown form of the contents
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String asMarkdown(URI uri, @Nullable Publication publication, @Nullable Map<String, String> parameters) throws URIException, IOException {
    String mediaType = uri.getType();
    String markdown = switch (mediaType) {
      case "application/vnd.obvavik.psml+xml" -> loadPSMLAsMarkdown(uri, publication == null ? Publications.blank(uri, group) : publication, parameters);
      case "text/plain",
           "text/html",
           "application/xml" -> loadText(uri);
      // Images and PDF have no markdown form, so they end up here as unsupported.
      default -> throw new IllegalArgumentException("Unsupported media type: " + mediaType);
    };
    return markdown;
  }

  /**
   * Loads an attachment as a DataContent object, potentially resizing the image if needed.
   *
   * @param uri The URI of the document to load
   *
   * @return A DataContent object with the attachment's content
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public DataContent loadImageContent(URI uri) throws URIException, IOException {
    final String mediaType = uri.getType();
    final DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // Requests the raw stored bytes, not PSML output.
    resolver.setPSMLFormat(false);
    try (final InputStream inputStream = resolver.getContent(db)) {
      final byte[] bytes = inputStream.readAllBytes();
      // The media type comes from the URI and is not checked against the actual bytes.
      return resizeIfNeeded(bytes, mediaType);
    }
  }

  /**
   * Resizes an image if any dimension exceeds {@link #MAX_IMAGE_DIMENSION} pixels, preserving the
   * aspect ratio. Images within the limit are returned unchanged.
   *
   * @param bytes     the original image bytes
   * @param mediaType the original media type (jpeg/png/gif/webp)
   *
   * @return a DataContent with the (possibly resized) image
   *
   * @throws IOException if the image cannot be read/written
   */
  private static DataContent resizeIfNeeded(byte[] bytes, String mediaType) throws IOException {
    // Only JPEG and PNG are resized; other formats are passed through unchanged.
    final String format = switch (mediaType) {
      // Only these two types are decoded and re-encoded. GIF and WebP are returned as they are,
      // whatever their size.
      case "image/jpeg" -> "jpeg";
      case "image/png" -> "png";
      default -> null;
    };
    if (format == null) {
      return new DataContent(mediaType, bytes);
    }

    final BufferedImage image;
    try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
      image = ImageIO.read(in);
    }
    // ImageIO.read returns null when no installed reader accepts the data. The original bytes are
    // then returned unchanged rather than failing.
    if (image == null) {
      return new DataContent(mediaType, bytes);
    }

    // Only the longer side is compared with the limit. The scale then brings that side to exactly
    // 1568 pixels.
    final int maxDim = Math.max(image.getWidth(), image.getHeight());
    if (maxDim <= MAX_IMAGE_DIMENSION) {
      return new DataContent(mediaType, bytes);
    }

    // Example: a 3136x2000 image gives a scale of 0.5 and comes out 1568x1000. A very thin image
    // can round its short side to 0, which would make the BufferedImage constructor throw.
    final double scale = (double) MAX_IMAGE_DIMENSION / maxDim;
    final int newWidth = (int) Math.round(image.getWidth() * scale);
    final int newHeight = (int) Math.round(image.getHeight() * scale);

    // JPEG has no alpha channel, so it is drawn as RGB. PNG keeps transparency with ARGB.
    final int type = "jpeg".equals(format) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
    final BufferedImage scaled = new BufferedImage(newWidth, newHeight, type);
    final Graphics2D g2d = scaled.createGraphics();
    try {
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.drawImage(image, 0, 0, newWidth, newHeight, null);
    } finally {
      // Releases the graphics context even when drawImage fails.
      g2d.dispose();
    }

    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The resized image is encoded in the same format, so the original media type still matches
      // the bytes.
      ImageIO.write(scaled, format, out);
      return new DataContent(mediaType, out.toByteArray());
    }
  }

  /**
   * Loads a plain text document and encodes it as a data URI.
   *
   * @param uri The URI of the document to load
   *
   * @return A data URI with the contents
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String encodeTextAsDataURI(URI uri) throws URIException, IOException {
    final String redacted = loadText(uri);
    // The prefix is always text/plain, even for HTML or XML sources. URLEncoder uses form
    // encoding, so its '+' for spaces is replaced with %20.
    return "data:text/plain," + URLEncoder.encode(redacted, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private String loadText(URI uri) throws URIException, IOException {
    final DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(false);
    try (final InputStream inputStream = resolver.getContent(db)) {
      // The bytes are assumed to be UTF-8. Redaction runs on the decoded text, before any
      // encoding.
      final String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      return this.redactionEngine != null ? this.redactionEngine.redact(text) : text;
    }
  }

  /**
   * Loads a PSML document and encodes it as a data URI.
   *
   * @param uri        The URI of the document to load
   * @param publication The publication definition
   * @param parameters The parameters to use when serializing PSML documents
   *
   * @return A data URI with the contents
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String encodePSMLAsDataURI(URI uri, Publication publication, @Nullable Map<String, String> parameters) throws URIException, IOException {
    final String markdown = loadPSMLAsMarkdown(uri, publication, parameters);
    return "data:text/plain," + URLEncoder.encode(markdown, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private String loadPSMLAsMarkdown(URI uri, Publication publication, @Nullable Map<String, String> parameters) throws URIException, IOException {
    final DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.group.getName());
    resolver.setPSMLFormat(true);
    // Passes the publication with a fixed value of 1 and false for the other flag. Parameters may
    // be null.
    resolver.setPublication(publication, 1, parameters, false);
    // Transclusion is resolved with the details of the member this manager was built for.
    final UserDetails userdetails = new UserDetailsManager().get(this.db, this.member.getId(), false);
    resolver.setTransclude(userdetails);
    try (final InputStream inputStream = resolver.getContent(this.db)) {
      // The reader uses the platform default charset, not an explicit UTF-8.
      PSMLElement psml = PSML.load(new InputStreamReader(inputStream));
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(OUTPUT_OPTIONS);
      StringWriter markdown = new StringWriter();
      serializer.serialize(psml, markdown);
      // Redaction is applied to the final markdown, after serialization, so it sees the text as it
      // will be sent.
      return this.redactionEngine != null ? this.redactionEngine.redact(markdown.toString()) : markdown.toString();
    }
  }

  /**
   * Loads a document and encodes it as a Base64 data URI.
   *
   * @param uri The URI of the document to load
   *
   * @return A data URI with the Base64 content
   *
   * @throws URIException If the URI parameters are not valid
   * @throws IOException  If there is an I/O error retrieving the attachment
   */
  public String encodeBinaryAsDataURI(URI uri) throws URIException, IOException {
    // Images: route through loadImageContent so the size cap is applied
    if (uri.getType().startsWith("image/")) {
      final DataContent content = loadImageContent(uri);
      final String base64 = Base64.getEncoder().encodeToString(content.getBytes());
      return "data:" + content.mediaType() + ";base64," + base64;
    }

    // Non-image binaries (PDF, etc.) pass through unchanged.
    final DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.group.getName());
    resolver.setPSMLFormat(false);
    try (final InputStream inputStream = resolver.getContent(this.db)) {
      final String base64 = encodeInputStreamToBase64(inputStream);
      // Other binaries, such as PDF, are streamed without decoding and labelled with the URI's
      // media type.
      return "data:" + uri.getType() + ";base64," + base64;
    }
  }

  /***** UTILITY METHODS *****/

  /**
   * Encodes the contents of an InputStream to a Base64 string.
   *
   * @param inputStream The InputStream to encode
   *                    
   * @return the Base64 string
   *                    
   * @throws IOException If there is an I/O error reading from the InputStream
   */
  public static String encodeInputStreamToBase64(InputStream inputStream) throws IOException {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      // The wrapping stream must be closed before the buffer is read, so that the final Base64
      // padding is written. This is why the try blocks are nested.
      try (OutputStream b64Out = Base64.getEncoder().wrap(byteArrayOutputStream)) {
        inputStream.transferTo(b64Out);
      }
      // Base64 output is pure ASCII, so ISO-8859-1 decodes it one byte per character.
      return byteArrayOutputStream.toString(StandardCharsets.ISO_8859_1);
    }
  }

}
