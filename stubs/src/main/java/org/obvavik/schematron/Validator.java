// Small replacement of an outside library (schematron), written from its callers.
// The work is handed on to ph-schematron (ISO Schematron to XSLT 2) and Saxon.
package org.obvavik.schematron;

import com.helger.io.resource.inmemory.ReadableResourceInputStream;
import com.helger.schematron.saxon.SchematronTransformerFactory;
import com.helger.schematron.sch.SchematronProviderXSLTFromSCH;
import com.helger.schematron.sch.TransformerCustomizerSCH;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * A compiled ISO Schematron schema, which validates documents and reports in SVRL.
 *
 * <p>A validator is immutable and may be shared by threads: {@link #resolver(URIResolver)} gives
 * a copy that resolves the documents the schema loads with another resolver.
 */
public final class Validator {

  /** The schema compiled to XSLT. */
  private final Templates templates;

  /** Resolves the documents loaded while validating, may be <code>null</code>. */
  private final URIResolver resolver;

  private Validator(Templates templates, URIResolver resolver) {
    this.templates = templates;
    this.resolver = resolver;
  }

  /**
   * Compiles an ISO Schematron schema; its includes are resolved against its system ID.
   *
   * @param schema The schema, a stream source with an input stream or a system ID.
   * @return The validator.
   * @throws SchematronException If the schema cannot be read or compiled.
   */
  public static Validator compile(StreamSource schema) throws SchematronException {
    String systemId = schema.getSystemId();
    try (InputStream in = schema.getInputStream() != null ? schema.getInputStream() : URI.create(systemId).toURL().openStream()) {
      ReadableResourceInputStream resource = new ReadableResourceInputStream(systemId != null ? systemId : "schema", in);
      Document xslt = SchematronProviderXSLTFromSCH.createSchematronXSLT(resource, new TransformerCustomizerSCH());
      Templates templates = SchematronTransformerFactory.getDefaultSaxonFirst().newTemplates(new DOMSource(xslt, systemId));
      return new Validator(templates, null);
    } catch (IOException | TransformerException | RuntimeException ex) {
      throw new SchematronException("Unable to generate new Validator", ex);
    }
  }

  /**
   * @param resolver Resolves the documents the schema loads (<code>document()</code>).
   * @return A validator of the same schema using that resolver.
   */
  public Validator resolver(URIResolver resolver) {
    return new Validator(this.templates, resolver);
  }

  /**
   * @param source The document to validate.
   * @return The result.
   * @throws SchematronException If the document cannot be validated.
   */
  public SchematronResult validate(Source source) throws SchematronException {
    return validate(source, Collections.emptyMap());
  }

  /**
   * @param source     The document to validate.
   * @param parameters Values of the schema's top-level variables (<code>sch:let</code>), by name.
   * @return The result, its SVRL without XML declaration (to be written inside other XML).
   * @throws SchematronException If the document cannot be validated.
   */
  public SchematronResult validate(Source source, Map<String, Object> parameters) throws SchematronException {
    StringWriter svrl = new StringWriter();
    try {
      Transformer transformer = this.templates.newTransformer();
      if (this.resolver != null) transformer.setURIResolver(this.resolver);
      parameters.forEach(transformer::setParameter);
      transformer.transform(source, new StreamResult(svrl));
    } catch (TransformerException | RuntimeException ex) {
      throw new SchematronException(ex.getMessage(), ex);
    }
    String output = svrl.toString();
    if (output.startsWith("<?xml")) output = output.substring(output.indexOf("?>") + 2).stripLeading();
    return new SchematronResult(output);
  }

}
