/*
 * Serves one configuration bundle as XML, chosen either by type and name or by a location. The
 * permission check forbids requests without a group. When a location is given, it also forbids any
 * location whose template cannot be resolved or is neither default nor the group's own. Everything
 * else goes to ConfigureProjectCheck. process loads the bundle from the default template when
 * default=true, otherwise from the group's template.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Return a configuration bundle for the specified parameters.
 *
 */
@Requires(database=true, group=true)
public final class GetBundle implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String location = req.getParameter(StandardParameters.location);
    if (location != null) {
      Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
      if (kit == null) return new ForbiddenCheck();
      String owner = GroupRule.getTemplate(group);
      // For example, a group owning acme may request locations in acme or in the default template,
      // but not in another project's template.
      if (!kit.isDefault() && !kit.name().equals(owner)) return new ForbiddenCheck();
    }
    return new ConfigureProjectCheck(group);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();

    XMLWriter xml = res.getXMLWriter();

    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    // A null template, which can only arise when default is not true, writes nothing at all.
    String template = def ? "default" : GroupRule.getTemplate(group);
    if (template != null) {
      Template kit = new Template(template);
      Bundle bundle = null;
      String type = req.getParameter(StandardParameters.type);
      String name = req.getParameter(StandardParameters.name);
      // type and name take priority; location is consulted only when either one is missing.
      if (type != null && name != null) {
        bundle = Bundles.getInstance(type, name);
      } else {
        String location = req.getParameter(StandardParameters.location);
        bundle = Bundles.forLocation(location);
      }
      if (bundle != null) {
        File webapp = new File(Settings.getContextPath());
        // Files are loaded from the kit chosen above, not from the template that the location
        // named.
        bundle.load(kit, webapp);
        bundle.toXML(xml);
      } else {
        xml.emptyElement("no-bundle");
      }
      xml.flush();
    }
  }

}
