/*
 * Lists every bundle of one or more types as a bundles element, using the group's template, or
 * default when default=true. With loadall set, the global template and then default are searched
 * too. A bundle found in several templates is loaded from each one, so its file list merges theirs
 * in that order. The type parameter is a comma-separated list handled one type at a time.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns a list of bundles for the style owner.
 */
@Requires(database=true, group=true, parameters="type")
public final class ListBundles implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    XMLWriter xml = res.getXMLWriter();

    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    String template = def ? "default" : GroupRule.getTemplate(group);
    // loadall is false when the parameter is absent.
    boolean loadall = req.getParameter(StandardParameters.loadall, false);
    if (template != null) {
      List<Template> kits = new ArrayList<>();
      kits.add(new Template(template));
      if (loadall) {
        String globalTemplate = GlobalSettings.getGlobalTemplate();
        if (globalTemplate != null && !globalTemplate.equals(template)) {
          kits.add(new Template(globalTemplate));
        }
        kits.add(new Template("default"));
      }
      File webapp = new File(Settings.getContextPath());
      // An empty type splits into a single empty entry, which Bundles.list maps to no names, so
      // the bundles element stays empty.
      String types = req.getParameter(StandardParameters.type, "");
      xml.openElement("bundles");
      for (String type : types.split(",")) {
        // Names are merged across kits in first-seen order without duplicates. If the own template
        // lists docx and default lists docx and xref, names becomes docx, xref.
        List<String> names = new ArrayList<>();
        for (Template kit : kits) {
          for (String name : Bundles.list(kit, webapp, type)) {
            if (!names.contains(name)) names.add(name);
          }
        }
        for (String name : names) {
          Bundle b = Bundles.getInstance(type, name);
          if (b != null) {
            for (Template kit : kits) {
              // Each kit is listed again here so the bundle loads only from templates that
              // actually define this name.
              if (Bundles.list(kit, webapp, type).contains(name)) {
                b.load(kit, webapp);
              }
            }
            b.toXML(xml);
          }
        }
      }
      xml.closeElement();
      xml.flush();
    }
  }

}
