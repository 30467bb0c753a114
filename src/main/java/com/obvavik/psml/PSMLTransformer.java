/*
 * Runs XSLT scripts over PSML fragment content and returns the serialised result. Content comes
 * either from a string or from a `DocumentContentResolver` that loads one fragment of this
 * instance's URI. `loadTransformer` compiles each script once into `Templates`, keyed by the
 * file's absolute path. It recompiles a script when the file's `lastModified` time changes, and it
 * hands out a fresh `Transformer` for each call. Each run gets the caller's parameters and this
 * instance's `SchematronURIResolver`, then writes XML without a declaration into a string.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.validation.SchematronURIResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class PSMLTransformer {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLTransformer.class);

  private final Database db;
  private final URI uri;
  private final Group group;

  /**
   * Shared by all instances and keyed by absolute path; a ConcurrentHashMap, so concurrent
   * loads can share it.
   */
  private static final Map<String, CachedTemplate> TEMPLATES_CACHE = new ConcurrentHashMap<>();
  /**
   * Compiles every script for the cache, and is shared by all instances.
   */
  private static final TransformerFactory FACTORY = XMLHelpers.safeTransformerFactory();
  private final SchematronURIResolver uriResolver;

  /**
   * The URI resolver is built from the same group, URI, member and database, and is pointed at the
   * server taken from the URI, so that documents an XSLT pulls in are resolved in the same
   * context.
   */
  PSMLTransformer(URI uri, Group group, Member member, Database db) {
    this.uri = uri;
    this.group = group;
    this.db = db;
    this.uriResolver = new SchematronURIResolver(group, uri, member, db);
    this.uriResolver.setServerFromURI(uri);
  }

  /**
   * Encodes the string as UTF-8 bytes and streams it through the same path as fragments loaded
   * from the database.
   */
  String transformFragmentContent(String content, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    return transformFragmentContent(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), script, parameters);
  }

  String transformFragment(
      String fragment, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    // Asks for just the named fragment in PSML format, with fragment info turned off, so the
    // script sees only that fragment's markup.
    var content = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    content.setFragment(fragment);
    content.setFragmentInfo(false);
    content.setPSMLFormat(true);
    try {
      return transformFragmentContent(content.getContent(this.db), script, parameters);
    } catch (URIException ex) {
      // Only the message of the URIException is carried over, not the exception itself.
      throw new ObvavikException("Failed to load document's content: " + ex.getMessage());
    }
  }

  private String transformFragmentContent(
      InputStream fragmentContent, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    // Order matters: the transformer is built first, then the parameters, URI resolver and output
    // properties are set on it, and only then does the transform run. A null parameters map simply
    // sets no parameters.
    Transformer transformer;
    try {
      transformer = loadTransformer(script);
    } catch (TransformerConfigurationException ex) {
      throw new ObvavikException("Failed to create transformer from script " + script.getName(), ex);
    }

    if (parameters != null) {
      parameters.keySet().forEach(p -> {
        transformer.setParameter(p, parameters.get(p));
      });
    }

    StringWriter out = new StringWriter();
    try {
      transformer.setURIResolver(this.uriResolver);
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(new SAXSource(new InputSource(fragmentContent)), new StreamResult(out));
    } catch (TransformerException ex) {
      throw new ObvavikException("Failed to run transformation: " + ex.getMessage(), ex);
    }
    return out.toString();
  }

  /**
   * Looks for `quickfix/<scriptName>.xsl` in the template files of the group's owner directory,
   * and may return null.
   */
  static @Nullable File getTransformationScript(Group group, String scriptName) {
    TemplateFiles resources = new TemplateFiles(group.getOwnerDirectory());
    return resources.findFile("quickfix" + File.separator + scriptName + ".xsl");
  }

  /**
   * Empties the cache, so the next load of any script compiles it again.
   */
  public static void clearCache() {
    TEMPLATES_CACHE.clear();
  }

  private static Transformer loadTransformer(File templates) throws TransformerConfigurationException {
    // A missing entry or a changed file timestamp both lead to a fresh compile that replaces the
    // entry. For example, a file edited after it was cached has a new `lastModified`, which no
    // longer equals the stored value.
    CachedTemplate cached = TEMPLATES_CACHE.get(templates.getAbsolutePath());
    if (cached == null || cached.lastModified != templates.lastModified()) {
      cached = new CachedTemplate(FACTORY.newTemplates(new StreamSource(templates)), templates.lastModified());
      TEMPLATES_CACHE.put(templates.getAbsolutePath(), cached);
      LOGGER.debug("Putting XSLT into cache: {}", templates.getAbsolutePath());
    }
    // `Templates` can be shared, but a `Transformer` is not meant for concurrent use, so each call
    // gets its own.
    return cached.templates.newTransformer();
  }

  /**
   * Pairs a compiled script with the file timestamp read when it was compiled.
   */
  private static class CachedTemplate {
    private Templates templates;
    private long lastModified;

    CachedTemplate(Templates template, long modified) {
      this.templates = template;
      this.lastModified = modified;
    }
  }

}
