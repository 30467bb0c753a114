package com.obvavik.ai.core;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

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

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

/**
 * Used for encoding documents and images as data: URIs suitable for passing to LLMs.
 *
 */
public final class AttachmentManager {

  /**
   * Metadata and images are left out and cross-references become bold text, so the Markdown holds
   * only readable content.
   */
  private static final MarkdownOutputOptions OUTPUT_OPTIONS = MarkdownOutputOptions.defaultOptions()
      .metadata(false)
      .captions(true)
      .image(MarkdownOutputOptions.ImageFormat.NONE)
      .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
      .xref(MarkdownOutputOptions.XrefFormat.BOLD_TEXT);

  /** Supported text, PSML and image media types. */
  private static final List<String> SUPPORTED = List.of(
      "text/plain", "text/html", "application/xml",
      "application/vnd.obvavik.psml+xml",
      "image/png", "image/jpeg", "image/gif", "image/webp");

  /** The database used to request content */
  private final Database db;

  /** The associated group */
  private final Group group;

  /** The member requesting the content */
  private final Member member;

  /** If set, used to anonymise content before being used with AI */
  private @Nullable RedactionEngine redactionEngine = null;

  /**
   * Create a new AttachmentManager.
   * @param db     the database providing the content
   * @param group  the associated group
   * @param member the member requesting the content
   */
  public AttachmentManager(Database db, Group group, Member member) {
    this.db = db;
    this.group = group;
    this.member = member;
  }

  public @Nullable RedactionEngine getRedactionEngine() {
    return redactionEngine;
  }

  public void setRedactionEngine(@Nullable RedactionEngine redactionEngine) {
    this.redactionEngine = redactionEngine;
  }

  /**
   * @param uri An Xray URI object
   *
   * @return {@code true} if the media type is supported
   */
  public static boolean isSupportedType(URI uri) {
    String mediatype = uri.getType();
    return SUPPORTED.contains(mediatype);
  }

  /**
   * @return a list of supported media types.
   */
  public static List<String> listSupported() {
    return SUPPORTED;
  }

  /**
   * @param uri An XRay URI object
   *
   * @return a data URI representing that object.
   *
   * @throws URIException     any errors from the object
   * @throws IOException any i/o errors
   */
  public String asDataURI(URI uri) throws URIException, IOException {
    String mediaType = uri.getType();
    // This switch is the real gate: a type missing from it throws even if it is in SUPPORTED.
    switch (mediaType) {
      case "application/vnd.obvavik.psml+xml":
        return encodePSMLAsDataURI(uri);
      case "application/pdf":
      case "image/png":
      case "image/jpeg":
      case "image/gif":
      case "image/webp":
        return encodeBinaryAsDataURI(uri);
      case "text/plain":
      case "text/html":
      case "application/xml":
        return encodeTextAsDataURI(uri);
    }
    // Have already checked with isSupportedType, but making sure
    throw new IllegalArgumentException("Unsupported media type: " + mediaType);
  }

  /**
   * Encode a URI document as a text media type.
   *
   * @param uri XRay URI object
   *
   * @return a URL encoded data URI
   *
   * @throws URIException     any errors from the object
   * @throws IOException any i/o errors
   */
  public String encodeTextAsDataURI(URI uri) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(false);
    try (InputStream inputStream = resolver.getContent(db)) {
      // The bytes are decoded as UTF-8 whatever charset the document declares.
      String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      String redacted =  redactionEngine != null ? redactionEngine.redact(text) : text;
      // Text and HTML are both labelled text/plain, and URL encoding writes spaces as "%20".
      return "data:text/plain," + URLEncoder.encode(redacted, StandardCharsets.UTF_8).replace("+", "%20");
    }
  }

  /**
   * Encode a PSML URI document as markdown.
   *
   * @param uri the XRay URI object
   *
   * @return a data URI as markdown
   *
   * @throws URIException     any errors from the object
   * @throws IOException any i/o errors
   */
  public String encodePSMLAsDataURI(URI uri) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(true);
    // The document is loaded as a one-document publication with transclusions resolved for this
    // member, so the Markdown shows what the member can see.
    resolver.setPublication(Publications.blank(uri, group), 1, true);
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    resolver.setTransclude(userdetails);
    try (InputStream inputStream = resolver.getContent(db)) {
      // The content is read as UTF-8.
      PSMLElement psml = PSML.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(OUTPUT_OPTIONS);
      StringWriter markdown = new StringWriter();
      serializer.serialize(psml, markdown);

      // Redaction runs on the Markdown output, so only literals that survive serialisation are
      // replaced.
      String redacted =  redactionEngine != null ? redactionEngine.redact(markdown.toString()) : markdown.toString();
      return "data:text/plain," + URLEncoder.encode(redacted, StandardCharsets.UTF_8).replace("+", "%20");
    }
  }

  /**
   * Encode a URI document as a binary media type.
   *
   * @param uri XRay URI object
   *
   * @return a Base64 encoded data URI
   *
   * @throws URIException     any errors from the object
   * @throws IOException any i/o errors
   */
  public String encodeBinaryAsDataURI(URI uri) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(false);
    try (InputStream inputStream = resolver.getContent(db)) {
      // Binary content is never redacted.
      var base64 = encodeInputStreamToBase64(inputStream);
      return "data:" + uri.getType() + ";base64," + base64;
    }
  }

  /**
   * Returns the content of the input stream as a Base64 string using Latin 1 encoding,
   * which leaves the bytes unchanged.
   *
   * @param inputStream     a stream containing bytes
   *
   * @return the bytes converted in Base64 but still encoded in characters
   *
   * @throws IOException any i/o errors
   */
  public static String encodeInputStreamToBase64(InputStream inputStream) throws IOException {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      // The encoder wrapper has to be closed before reading the buffer, since closing writes the
      // final padding characters.
      try (OutputStream outputStream = Base64.getEncoder().wrap(byteArrayOutputStream)) {
        inputStream.transferTo(outputStream);
      }
      // Base64 output is ASCII only, so reading it as Latin-1 keeps each byte as one character.
      return byteArrayOutputStream.toString(StandardCharsets.ISO_8859_1);
    }
  }

}
