/*
 * Returns one fragment of a URI's content as XML to a member allowed to view both that member and
 * the URI. process first checks that the fragment exists in the edit group. It then sets up a
 * DocumentContentResolver from the request's transclusion, publication and draft parameters. When
 * newproperties is "true", the content is rebuilt through PropertiesFragmentHandler, and
 * properties fragments get property XML from a document template. Otherwise the content is read as
 * raw UTF-8. The XML declaration is stripped, empty content is replaced by a placeholder, and the
 * result is written to the response.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(group=true, uri=true, member=true, parameters="fragment")
public final class GetFragment implements Generator, SingleCheck {

  /**
   * Class logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetFragment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The URI view check is passed into the member view check built for the requesting member.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    Database db = req.getDatabase();

    // Get parameters
    String fragment = req.getParameter(StandardParameters.fragment);
    URI uri = req.getURI();

    // check fragment exists
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    // Existence is checked against the edit group that GroupRule derives from the request group
    // and the URI. The same group names the resolver below.
    if (!URIRule.hasFragment(uri, group, fragment, db)) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // Set up content resolver
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    // Transclusion
    if (req.getParameter(StandardParameters.transclude, false)) {
      // Add transclusion support
      UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
      resolver.setTransclude(userdetails);
      // Publication
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (!Strings.isEmpty(publicationid)) {
        // The position defaults to 1 when absent; it is read as a long and narrowed to int.
        int position = (int)req.getParameter(StandardParameters.position, 1L);
        Publication publication = Publications.findValidURIPublication(db, publicationid, true, uri);
        // If no valid publication matches the ID, the content is still returned, just without
        // publication settings.
        if (publication != null) {
          resolver.setPublication(publication, position, true);
        }
      // Default publication
      } else if ("true".equals(req.getParameter(StandardParameters.publication))) {
        // This is reached only when no publication ID is given and the publication parameter is
        // exactly "true". A blank publication built from the URI and group is then used at
        // position 1.
        resolver.setPublication(Publications.blank(uri, group), 1, true);
      }
    }

    // Use draft?
    if (req.getParameter(StandardParameters.includedraft, false)) {
      resolver.includeDraftContent(req.getMember().getId());
    }

    // Load URI content and output it
    String content;
    if ("true".equals(req.getParameter(StandardParameters.newproperties))) {

      // parse content
      PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
      try {
        XMLHelpers.parse(resolver.getContent(db), handler);

      } catch (FoundationException ex) {
        // A NOT_FOUND resolver status becomes a 404 with the parse message. Any other parse
        // failure is logged and rethrown as an IOException.
        if (resolver.getStatus() == URIFetcherStatus.NOT_FOUND) {
          res.setError(GeneratorStatus.NOT_FOUND, ex.getMessage());

        } else {
          LOGGER.error("Failed to parse fragment", ex);
          throw new IOException("Failed to parse fragment: "+ ex.getMessage(), ex);
        }
        return;
      }

      content = handler.getBeforeXML();

      // Template property XML is inserted only for "properties-fragment" or "properties" elements;
      // other fragments are just before-XML followed by after-XML.
      if ("properties-fragment".equals(handler.getFragmentElement()) || "properties".equals(handler.getFragmentElement())) {
        // get doc type template
        File template;

        // External URIs use a URL template from their style config, PSML URIs use a document
        // template from the group owner's directory, and all others use a media template chosen by
        // file extension.
        if (uri.getExternal()) {
          template = URLFiles.findURLTemplate(URIRule.getStyleConfig(uri));

        } else if (URIRule.isPSML(uri)) {
          template = PSMLFiles.findDocumentTemplate(group.getOwnerDirectory(), URIRule.getStyleConfig(uri));

        } else {
          template = PSMLFiles.findExtensionMediaTemplate(group.getOwnerDirectory(), PSML.getFileExtension(uri));
        }

        // With no template found, nothing is inserted between the before and after parts.
        if (template != null) {
          try {
            DocumentTemplateHandler templateHandler = new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(), handler.getPropertyNames(), false);
            XMLHelpers.parse(new FileInputStream(template), templateHandler);

            content += templateHandler.getPropertyXML();

          } catch (FoundationException ex) {
            LOGGER.error("Failed to parse fragment", ex);
            throw new IOException("Failed to parse fragment: "+ ex.getMessage(), ex);
          }
        }
      }
      content += handler.getAfterXML();

    } else {
      try {
        content = IOUtils.toString(resolver.getContent(db), StandardCharsets.UTF_8);

      } catch (URIException ex) {
        // NOT_FOUND maps to a 404; any other load failure maps to a server error.
        if (resolver.getStatus() == URIFetcherStatus.NOT_FOUND) {
          res.setError(GeneratorStatus.NOT_FOUND, ex.getMessage());
        } else {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
        }
        return;
      }
    }

    // remove xml header
    if (content != null && !content.isEmpty()) {
      // Each "<?xml" up to its first ">" is removed, for example "<?xml
      // version=\"1.0\"?><fragment/>" becomes "<fragment/>".
      content = content.replaceAll("<\\?xml(.*?)>", "");

    } else {
      content = "<document-fragment/>";
    }

    // check result does not return the base document as default fragment
    if (!"default".equals(fragment) && !content.contains("<locator")) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.writeXML(content);
  }

}
