/*
 * Lists the document types available for the group's template as a document-types element, with
 * one document-type per type. Each type carries its name and the comma-joined list of what defines
 * it. The includes parameter selects which of the document config, document template and editor
 * config are embedded. A label config is loaded once for the whole template and used for every
 * type's document config. A config error on one type is reported on that type and does not stop
 * the listing.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

@Requires(group=true)
public final class ListConfigs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  /**
   * Output the requested document configurations.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, IOException {

    Group group = req.getGroup();
    // All lookups below use the template of the group, not the group itself.
    String template = GroupRule.getTemplate(group);

    // List possible includes
    String includes = req.getParameter(StandardParameters.includes, "document-config,document-template,editor-config");
    List<String> includeFiles = Arrays.asList(includes.split(","));

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("document-types");

    // Label config
    LabelConfig labelConfig = null;
    try {
      // A SAXException while loading the labels aborts the whole listing with a
      // GeneratorException.
      labelConfig = LabelConfigManager.getLabelConfig(template);
    } catch (SAXException ex) {
      throw new GeneratorException("Unable to load project labels", ex);
    }

    // Document types
    Set<String> types = PSMLFiles.listAvailableTypes(template, "psml");
    for (String type : types) {
      // The type's folder is "psml" plus the platform separator plus the type name, as used by
      // both includeFile calls.
      String folder = "psml"+File.separator+type;

      xml.openElement("document-type");
      xml.attribute("name", type);
      xml.attribute("definedby", String.join(",", PSMLFiles.listDefinedBy(template, folder)));

      try {

        if (includeFiles.contains("document-config")) {
          String config = PSMLFiles.findDocumentConfig(template, type, labelConfig, null);
          // A type with no document config gets no config content.
          if (config != null)
            xml.writeXML(config);
        }
        if (includeFiles.contains("document-template")) {
          GetConfig.includeFile(xml, template, folder, "document-template.psml");
        }
        if (includeFiles.contains("editor-config")) {
          GetConfig.includeFile(xml, template, folder, "editor-config.xml");
        }

      } catch (FoundationException ex) {
        // An invalid config is reported on its document type, and the listing goes on.
        xml.attribute("error", "Invalid document config file: "+ ex.getMessage());
      }

      // Closes the document-type whether its includes succeeded or an error attribute was set.
      xml.closeElement();
    }

    xml.closeElement();
  }

}
