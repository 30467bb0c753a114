/*
 * Returns the label configuration for a group's template, optionally narrowed to some label types
 * and adjusted by a PSML document's style config. The "uri" parameter picks the document in both
 * the permission check and process: when absent the request's URI is used, "none" means no URI,
 * otherwise it is read as a numeric ID and loaded. Given a URI, the caller must be able to view
 * that URI; otherwise it must be able to view the group. The result is written as XML or JSON.
 */
package com.obvavik.label;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.xml.sax.SAXException;

@Requires(group = true)
@Output (types = {OutputType.JSON, OutputType.XML})
public final class GetLabelConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Get the URI
    String uriid = req.getParameter(StandardParameters.uri);
    URI uri = null;
    if (uriid == null) {
      uri = req.getURI();
    } else if (!"none".equals(uriid)) {
      try {
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException ex) {
        req.getLogger(this).debug("Failed to load URI with ID {}: {}", uriid, ex.getMessage());
        // A URI that cannot be loaded refuses access here, while in process the same failure is
        // thrown as an UnforeseenException.
        return new ForbiddenCheck();
      }
    }
    // The group passed here may be null, since the group is only checked on the path with no URI.
    if (uri != null) return new ViewURICheck(req.getGroup(), uri);

    Group group = req.getGroup();
    // With no URI and no group there is nothing to check access against, so access is refused.
    if (group == null) return new ForbiddenCheck();
    return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    String template = GroupRule.getTemplate(group);

    // Get the types
    String types = req.getParameter(StandardParameters.types);
    // Stays null when no types parameter is given and is passed to print as null.
    Collection<LabelType> labelTypes = null;
    if (types != null) {
      labelTypes = new HashSet<>();
      for (String t : types.split(",")) {
        try {
          // Each comma-separated type is upper-cased with dashes turned into underscores to match
          // the enum constant, so "foo-bar" looks up FOO_BAR.
          LabelType lt = LabelType.valueOf(t.toUpperCase().replace('-', '_'));
          labelTypes.add(lt);
        } catch (IllegalArgumentException ex) {
          // The first unknown type stops the whole request, so no labels are printed at all.
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid label type " + t);
          return;  // Failed
        }
      }
    }

    boolean loadconfigs = "true".equals(req.getParameter(StandardParameters.loadconfigs));

    // Get the URI
    String uriid = req.getParameter(StandardParameters.uri);
    boolean noUris = "none".equals(uriid);
    URI uri = null;
    if (uriid == null) {
      uri = req.getURI();
    } else if (!noUris) {
      try {
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException ex) {
        throw new UnforeseenException(ex);
      }
    }
    try {
      // The template's config is the base, and the PSML document's labeling config may replace it.
      LabelConfig config = LabelConfigManager.getLabelConfig(template);

      // Try to load labels from the PSML document config
      if (URIRule.isPSML(uri)) {
        String documenttype = URIRule.getStyleConfig(uri);
        if (documenttype != null) {
          try {
          LabelConfig modified = PSMLFiles.findLabelingConfig(template, documenttype, config);
          // A null result means the document type has no labeling config, so the template's config
          // is kept.
          if (modified != null) config = modified;
          } catch (FoundationException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load labels from PSML document config: "+ ex.getMessage());
            return;  // Failed
          }
        }
      }
      UniversalPrinter out = res.getUniversalWriter();
      config.print(out, labelTypes);
      out.flush();
    } catch (SAXException ex) {
      // XML parse failures are rethrown as IOException so they leave through the method's declared
      // exception.
      throw new IOException(ex);
    }
  }
}
