/*
 * Validates one URI synchronously and writes the outcome as a "validation" element carrying the
 * URI id, the schema name and a status. With no schema parameter, or with "default.sch", the
 * default rules run. Any other name is resolved to a schema file first. The status is pass or fail
 * when validation ran, and the SVRL output is embedded. It is "not-found" or "error" with a
 * message otherwise.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate a single URI with a Schematron schema.
 *
 */
@Requires(database=true, member=true, group=true, uri=true)
@PublicAPI
public final class ValidateURI implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Viewing the URI in the group is checked together with viewing the member.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    XMLWriter xml = res.getXMLWriter();

    xml.openElement("validation", true);
    xml.attribute("uriid", Long.toString(uri.getId()));

    String name = req.getParameter(StandardParameters.schema);
    SchematronValidationManager validator = SchematronValidationManager.getInstance();
    ValidationResults results = null;
    // Only "default.sch" or an absent parameter select the default rules. A plain "default" goes
    // through findSchema like any other name.
    boolean defaultSchema = name == null || "default.sch".equals(name);
    if (defaultSchema) {
      // No cache is shared here, unlike batch validation, which reuses one map across URIs.
      results = validator.getValidationResults(group, uri, member, db, null);
      name = "default.sch";

    } else {
      File schema = Validators.findSchema(group, uri, name);
      if (schema != null) {
        // When findSchema returns null, the requested name is kept, and validate is still called
        // with the null file.
        name = schema.getName();
      }

      results = validator.validate(group, uri, schema, member, db, null);
    }

    if (name != null) {
      xml.attribute("schema", name);
    }

    if (results != null) {
      // The branches are checked in this order. If none matches, the element carries only uriid
      // and schema, with no status.
      if (results.wasValidated()) {
        xml.attribute("status", results.isValid() ? "pass" : "fail");
        xml.writeXML(results.getSVRLResults());
      } else if (results.wasSchemaNotFound()) {
        xml.attribute("status", "not-found");
        xml.attribute("error", results.getErrorMessage());
      } else if (results.hasError()) {
        xml.attribute("status", "error");
        xml.attribute("error", results.getErrorMessage());
      }
    }

    xml.closeElement();
  }

}
