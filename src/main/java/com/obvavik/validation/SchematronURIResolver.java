package com.obvavik.validation;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.member.SelfMember;
import com.obvavik.publication.ListPublicationsForURI;
import com.obvavik.search.Search;
import com.obvavik.uri.FetchExternalURIMetadata;
import com.obvavik.uri.FetchURLMetadata;
import com.obvavik.uri.GetURIWorkflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of URIResolver that can resolve ObvaVik URIs (including ps: scheme).
 *
 */
public final class SchematronURIResolver implements URIResolver {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronURIResolver.class);

  /**
   * The response cache size limit
   */
  private static final int RESPONSE_CACHE_SIZE = 30;

  // Class attributes
  // ----------------------------------------------------------------------------------------

  /**
   * The group for the validated URI.
   */
  private final Group _group;

  /**
   * The URI being validated.
   */
  private final URI _uri;

  /**
   * The member making the request.
   */
  private final Member _member;

  /**
   * The database connection.
   */
  private final Database _db;

  // Other attributes required

  /**
   * If provided, the server URL (built from the scheme, host and port of a URI)
   */
  private String _server = null;

  /**
   * Was the URL metadata requested?
   */
  private boolean _urlMetadataRequested = false;

  /**
   * The user details associated with the member
   */
  private UserDetails userdetails  = null;

  /**
   * A map cache for responses requested during this validation
   */
  private @Nullable Map<String, String> _responseCache = null;

// Constructor
// ---------------------------------------------------------------------------------------------

  /**
   * Creates a new resolver for ObvaVik URI documents.
   *
   * @param group  The group for the source document, used to inherit authorisation.
   * @param uri    The source URI.
   * @param member The member needed for authorisation.
   * @param db     The database connection to use when resolving the URIs.
   */
  public SchematronURIResolver(Group group, URI uri, Member member, Database db) {
    // All four are required up front because every resolve path may need them; failing here beats
    // a later null deep inside a generator.
    if (group == null || uri == null || member == null || db == null) throw new NullPointerException();
    this._group = group;
    this._uri = uri;
    this._member = member;
    this._db = db;
  }

  /**
   * Allows the caller to find out if this resolver was used during validation to help with the rules for
   * storing the result in a cache.
   *
   * @return whether at least one resolve method was invoked.
   */
  boolean wasUsed() {
    // The user details are only loaded by lazyInit(), which every resolve call runs first, so a
    // non-null value means the resolver was called at least once.
    return userdetails != null;
  }

  /**
   * @return <code>true</code> if the URL metadata was requested as part of the validation; <code>false</code> otherwise.
   */
  boolean urlMetadataRequested() {
    return _urlMetadataRequested;
  }

  /**
   * The map is shared by the caller and may be null, in which case getCache and putCache do
   * nothing.
   */
  void setResponseCache(Map<String, String> cache) {
    this._responseCache = cache;
  }

  public void setServerFromURI(URI uri) {
    Host host = uri.getHost();
    StringBuilder baseurl = new StringBuilder();
    baseurl.append(uri.getScheme()).append(':');
    // mailto addresses take no authority part, so no "//" is added.
    if (!"mailto".equals(uri.getScheme())) baseurl.append("//");
    if (host != null) baseurl.append(host.getName());
    if (uri.getPort() != null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort().intValue()) {
      baseurl.append(':').append(uri.getPort());
    }
    this._server = baseurl.toString();
  }

  /**
   * Resolve a ObvaVik URI.
   *
   * @param href The reference to the URI.
   * @param base The base URI
   *
   * @return A Source for the resolved URI (or <not-found/> if the source could not be resolved -- this will
   *         trigger an assertion failure when the schematron is run.
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    // Each resolve is logged at debug level only.
    LOGGER.debug("Resolving ({},{})", href, base);
    // Must run before any branch, since access checks below rely on the user details and wasUsed()
    // relies on this side effect.
    lazyInit(); // some info might be needed

    // handle special resolvers
    if (href.startsWith("ps:publications"))
      return resolvePublications(href);
    else if (href.startsWith("ps:resource"))
      return resolveResource(href);
    else if (href.startsWith("ps:search"))
      return resolveSearch(href);
    else if (href.startsWith("ps:self"))
      return resolveSelf(href);
    else if (href.startsWith("ps:source-metadata"))
      return resolveSourceMetadata(href);
    else if (href.startsWith("ps:workflow"))
      return resolveWorkflow(href);

    // Handle regular URIs (absolute or relative)
    URL url = buildURL(href, base);
    // Anything that cannot be turned into a URL, matched to a URI or given an accessible group
    // falls through to the not-found document rather than an exception.
    if (url != null) {
      URI uri = fetchURI(_db, url);
      if (uri != null) {
        Group group = identifyGroup(_db, uri, this.userdetails);
        if (group != null) return resolveDocument(uri, group);
      }
    }

    // Not-found
    Source source = new StreamSource(new StringReader("<not-found/>"));
    // The system id keeps the original href so the failed assertion can point at it.
    source.setSystemId(href);
    return source;
  }

  private void lazyInit() {
    if (this.userdetails == null) {
      this.userdetails = new UserDetailsManager().get(_db, _member.getId(), false);
    }
  }

  /**
   * Returns null for file URLs and malformed input; callers treat null as not found.
   */
  private URL buildURL(String href, String base) {
    try {
      // remove parameters from URL so that it can be parsed by URL class
      int question = href.indexOf('?');
      // The query is dropped before parsing, so two hrefs that differ only in parameters resolve
      // to the same document.
      if (question != -1) {
        href = href.substring(0, question);
      }
      if (href.startsWith("file://")) {
        // better to risk not finding the URL than returning a file from the server
        return null;
      } else if (href.startsWith("http://") || href.startsWith("https://")) {
        return new URL(href);
      } else if (href.startsWith("/") && this._server != null) {
        return new URL(this._server + href);
      } else {
        int slash = base.indexOf('/');
        if (slash != -1) {
          return new URL(base.substring(0, base.lastIndexOf('/') + 1) + href);
        } else {
          return new URL(base + href);
        }
      }
    } catch (MalformedURLException ex) {
      LOGGER.debug("Unable to construct URL to resolve due to", ex);
      return null;
    }
  }

  /**
   * Fetch the URI matching the given URL.
   *
   * @param db  The database connection
   * @param url The URL to look up
   *
   * @return The URI for the URL.
   *
   * @throws TransformerException If thrown whilst fetching the URI.
   */
  private static URI fetchURI(Database db, URL url) throws TransformerException {
    try {
      return URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable fetch URI for Schematron from "+url, ex);
    }
  }

  /**
   * Identify the group from the URI
   *
   * @param db      The database connection
   * @param uri     The URI being resolved
   * @param details The user details for permission checking
   *
   * @return The group
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private static Group identifyGroup(Database db, URI uri, UserDetails details) throws TransformerException {
    // The default group is preferred; a lookup filtered by the member's access is used only when
    // there is none or the member cannot see it.
    try {
      Group group = URIRule.getDefaultGroupForURI(uri);
      if (group == null || !GroupRule.userHasAccess(group, details)) {
        group = URIRule.getGroupForURI(db, uri.getId(), details);
      }
      return group;
    } catch (DatabaseException ex) {
      // Only the message is kept; the database exception is not attached as the cause.
      throw new TransformerException("Unable to load group for URI: " + ex.getMessage());
    }
  }

  /**
   * Resolve a document entity.
   *
   * @param uri     The URI of the document
   * @param group   The group for the document
   *
   * @return The source for a document at the given URL, relative to the current URI.
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveDocument(URI uri, Group group) throws TransformerException {
    try {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setPSMLFormat(true);
      Source source = new StreamSource(resolver.getContent(_db));
      source.setSystemId(URIRule.getURIString(uri));
      return source;
    } catch (URIException ex) {
      throw new TransformerException("Unable to resolve document "+ uri, ex);
    }
  }

  /**
   * Resolve a resource entity.
   *
   * @param href The reference to the resource. Expected parameter: location, the path of a text file
   *             relative to the template directory of the group owner
   *
   * @return The source for the resource
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveResource(String href) throws TransformerException {
    // Errors build up in one variable so every failure ends in the same log and throw at the end.
    String error = null;
    Map<String, String> params = getParameters(href);
    String location = params.get("location");
    try {
      // no .. allowed
      if (location != null && location.contains("..")) error = "Resource location parameter is invalid: "+location;
      // The permission check is skipped once the location is rejected; the project configuration
      // check gates reading template files.
      if (error == null && !PermissionManager.check(this._member.getId(), this.userdetails, this._db, new Permissions(), new ConfigureProjectCheck(_group))) {
        error = "Access denied for resource: "+location;
      }
      String template = _group.getOwnerDirectory();
      String path = "/WEB-INF/config/template/"+template+"/"+location;
      // The file is resolved as a descendant of the context path; if that lookup throws, the catch
      // below turns it into an error.
      File file = Files.descendantFile(new File(Settings.getContextPath()), path);
      String type = Medias.getMediaType(file);
      if (error == null) {
        // Only text media types may be read this way.
        if (!Medias.isText(type)) {
          error = "Resource is not a text file: "+location;
        }
      }
      if (error == null) {
        if (file.exists() && file.isFile()) {
          // The stream is handed to the transformer and not closed here.
          return new StreamSource(new FileInputStream(file));
        } else {
          // not found?
          Source source = new StreamSource(new StringReader("<not-found/>"));
          source.setSystemId(href);
          return source;
        }
      }
    } catch (Exception ex) {
      // The catch also swallows failures from the earlier checks and replaces any error already
      // set.
      error = "Unable to resolve resource: " + location+": "+ex.getMessage();
    }

    // generate error
    LOGGER.error(error);
    throw new TransformerException(error);
  }

  /**
   * Resolve a search entity within the scope of the current group or project.
   *
   * @param href The reference to the search
   *
   * @return The source for the search
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveSearch(String href) throws TransformerException {
    try {
      // Search results are cached by the full href, query included, so the same query within one
      // validation runs once.
      String result = getCache(href);
      if (result == null) {
        Group group = _group;

        Map<String, String> params = getParameters(href);
        if (params.containsKey("project")) {
          String project = params.get("project");
          group = DatabaseQuery.getGroupByName(_db, project);
          // A named project must exist, be visible to the member and really be a project; one
          // message covers all three cases.
          if (group == null || !GroupRule.userHasAccess(group, userdetails) || !GroupRule.isProject(group)) {
            throw new TransformerException("Access denied for project "+project);
          }
          // The project name only selects the group and is not passed to the search.
          params.remove("project");
        }
        // question type is added to force a search result rather than structured/question
        params.put("type", "question");
        ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this._member);
        req.setDatabase(this._db);
        req.setGroup(group);
        req.setMember(this._member);
        req.putParameters(params);
        Writer writer = new StringWriter();
        UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
        ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
        new Search().process(req, res);
        result = writer.toString();
        if (res.getStatus() != GeneratorStatus.OK) {
          String error = "Error "+(res.getErrorID() != null ? res.getErrorID().id() : "")+" "+res.getMessage()+" resolving: "+href;
          LOGGER.error(error);
          throw new TransformerException(error);
        }
        putCache(href, result);
      }
      return new StreamSource(new StringReader(result));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * Resolve the source metadata for fetching the metadata on a URI or URL.
   *
   * @param href The reference with the specification of the source metadata, either file or url
   *
   * @return The source for the metadata
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveSourceMetadata(String href) throws TransformerException {
    try {
      Map<String, String> params = getParameters(href);
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this._member);
      req.setDatabase(this._db);
      req.putParameters(params);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      // Without a url parameter, the metadata of the validated URI itself is fetched and the flag
      // records that it was requested.
      if (!params.containsKey("url")) {
        req.setURI(this._uri);
        // add reload parameter
        params.put("reload", "true");
        this._urlMetadataRequested = true;
        new FetchExternalURIMetadata().process(req, res);
      } else {
        new FetchURLMetadata().process(req, res);
      }
      if (res.getStatus() != GeneratorStatus.OK) {
        String error = "Error "+(res.getErrorID() != null ? res.getErrorID().id() : "")+" "+res.getMessage()+" resolving: "+href;
        LOGGER.error(error);
        throw new TransformerException(error);
      }
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * Fetch the details of the member and returns the source for them.
   *
   * @param href The reference to the member fields
   *
   * @return The source for member details.
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveSelf(String href) throws TransformerException {
    try {
      // Member details are cached per href like search results.
      String result = getCache(href);
      if (result == null) {
        ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this._member);
        req.setDatabase(this._db);
        Writer writer = new StringWriter();
        UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
        ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
        new SelfMember().process(req, res);
        result = writer.toString();
        if (res.getStatus() != GeneratorStatus.OK) {
          String error = "Error "+(res.getErrorID() != null ? res.getErrorID().id() : "")+" "+res.getMessage()+" resolving: "+href;
          LOGGER.error(error);
          throw new TransformerException(error);
        }
        putCache(href, result);
      }
      return new StreamSource(new StringReader(result));

    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * Fetch workflow tasks for the URI and returns the source for the data.
   *
   * @param href The reference to get the workflow
   *
   * @return The source for the workflow.
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolveWorkflow(String href) throws TransformerException {
    // Workflow and publication lookups are never cached and always concern the validated URI.
    try {
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this._member);
      req.setDatabase(this._db);
      req.setGroup(this._group);
      req.setURI(this._uri);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      new GetURIWorkflow().process(req, res);
      if (res.getStatus() != GeneratorStatus.OK) {
        String error = "Error "+(res.getErrorID() != null ? res.getErrorID().id() : "")+" "+res.getMessage()+" resolving: "+href;
        LOGGER.error(error);
        throw new TransformerException(error);
      }
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * Fetch publications and returns the source for the data.
   *
   * @param href The reference to get the publications
   *
   * @return The source for the publications.
   *
   * @throws TransformerException If thrown whilst fetching the resource.
   */
  private Source resolvePublications(String href) throws TransformerException {
    try {
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this._member);
      req.setDatabase(this._db);
      req.setGroup(this._group);
      req.setURI(this._uri);
      req.setMember(this._member);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      new ListPublicationsForURI().process(req, res);
      if (res.getStatus() != GeneratorStatus.OK) {
        String error = "Error "+(res.getErrorID() != null ? res.getErrorID().id() : "")+" "+res.getMessage()+" resolving: "+href;
        LOGGER.error(error);
        throw new TransformerException(error);
      }
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }


  /**
   * Pairs without '=' are skipped and a repeated name keeps its last value; names and values are
   * URL-decoded as UTF-8.
   */
  private static Map<String, String> getParameters(String href) {
    int q = href.indexOf('?');
    String query = q == -1 ? "" : href.substring(q+1);
    List<String> pl = new ArrayList<String>(Arrays.asList(query.split("&")));
    Map<String, String> params = new HashMap<String, String>();
    for (String param : pl) {
      int i = param.indexOf('=');
      if (i != -1) {
        String name = param.substring(0, i);
        String value = param.substring(i+1);
        params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  /**
   * @param href unresolved URI reference
   *
   * @return the cache content
   */
  @Nullable
  private String getCache(String href) {
    // Returns null when no shared cache was set, which callers treat as a miss.
    if (this._responseCache == null) return null;
    return this._responseCache.get(href);
  }

  /**
   * Cache string for later reuse, up to a given maximum
   *
   * @param href unresolved URI reference
   * @param content the string (probably serialised XML) to cache
   */
  private void putCache(String href, String content) {
    // Once the cache holds 30 entries, new responses are simply not stored; nothing is evicted.
    if (this._responseCache == null || this._responseCache.size() >= RESPONSE_CACHE_SIZE) return;
    LOGGER.debug("Caching URI response for: " +href);
    this._responseCache.put(href, content);
  }

}
