/*
 * Resolves a named attachment reference into prompt content. getContents looks the reference up in
 * the parameters, splits its value on '|' and dispatches each URI by scheme to addFileContents or
 * addDataContent, which append to one list in input order. Entries that cannot be resolved are
 * logged and skipped instead of failing the template.
 */
package com.obvavik.ai.prompt;

import com.obvavik.ai.util.DataUri;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reference to an attachment to be retrieved in the prompt.
 *
 */
public record Attachment(String ref) implements ContentTemplate {

  private static final Logger LOGGER = LoggerFactory.getLogger(Attachment.class);

  public Attachment {
    Objects.requireNonNull(ref, "Attachment ref cannot be null.");
    // The reference must start with a letter or underscore and hold at most 64 letters, digits,
    // underscores or hyphens in total.
    if (!ref.matches("^[\\p{L}_][\\p{L}0-9_-]{0,63}$"))
      throw new IllegalArgumentException("Invalid attachment reference");
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == null || getClass() != o.getClass()) return false;

    Attachment that = (Attachment) o;
    return ref.equals(that.ref);
  }

  @Override
  public String toString() {
    // Renders the template placeholder form, so ref 'logo' prints as {{@logo}}.
    return "{{@" + this.ref + "}}";
  }

  @Override
  public List<Content> getContents(Map<String, String> parameters) throws TemplateException {
    String value = parameters.get(this.ref);
    if (value == null) {
      LOGGER.warn("No URL found for attachment ref: {}", this.ref);
      // A missing parameter yields an empty list, not an error.
      return new ArrayList<>();
    }
    // For example 'file:/a.png|file:/b.png' gives up to two contents, in that order.
    String[] uris = value.split("\\|");
    List<Content> contentList = new ArrayList<>();
    for (String uri : uris) {
      if (uri.startsWith("file:")) {
        try {
          URI uriObject = URI.create(uri);
          uriObject = uriObject.normalize();
          // File(URI) throws for URIs it cannot map to a file; the catch below logs and skips that
          // entry.
          File file = new File(uriObject);
          addFileContents(file, contentList);
        } catch (Exception ex) {
          LOGGER.warn("Unable to parse file URI: {}", uri, ex);
        }
      } else if (uri.startsWith("data:")) {
        addDataContent(uri, contentList);
      } else {
        LOGGER.warn("Unable to process URI: {}", uri);
      }
    }
    return contentList;
  }

  /**
   * Only existence and type are checked here; FileContent reads the bytes on first request.
   */
  private void addFileContents(File file, List<Content> contentList) {
    if (!file.exists()) {
      LOGGER.warn("Unable to find file: {}", file.getAbsolutePath());
      return;
    }
    if (file.isDirectory()) {
      LOGGER.warn("File: {} refers to a directory", file.getAbsolutePath());
      return;
    }
    // Note, we might read the file here so we can attempt to guess its mime type correctly.
    contentList.add(new FileContent(file));
  }

  private void addDataContent(String dataUri, List<Content> contentList) throws TemplateException {
    try {
      var uri = DataUri.parse(dataUri);
      // If we have a plain text document, we create a TextContent instead of data.
      if ("text/plain".equals(uri.mediaType())) {
        // Plain text is decoded with the URI's charset; other media types keep the raw bytes.
        contentList.add(new TextContent(new String(uri.bytes(), uri.encoding())));
      } else
        contentList.add(new DataContent(uri.mediaType(), uri.bytes()));
    } catch (IllegalArgumentException ex) {
      LOGGER.warn("Ignoring invalid data URI in ref: {}", this.ref, ex);
    }
  }
}
