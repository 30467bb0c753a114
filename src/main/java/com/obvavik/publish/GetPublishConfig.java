package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentConfigHandler;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns an XML containing the publication options available for the current URI for the user.
 *
 */
@Requires(group=true)
public final class GetPublishConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The value "none" for the uri parameter requests the options for all targets in the group
    // rather than one URI.
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    // -1 marks an absent or non-numeric uri parameter, in which case the request's own URI is
    // used.
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    // The checks here mirror the target resolution in process, so the permission is evaluated
    // against the same URI.
    if (uriid == -1L && !allUris) {
      uri = req.getURI();
    } else if (!allUris) {
      uri = DatabaseQuery.getURIById(req.getDatabase(), uriid);
    }
    Group group = req.getGroup();
    Member member = req.getMember();
    if (group == null) return new ForbiddenCheck();
    // A member must be able to view both the member record and the URI; anonymous requests need
    // only view the URI.
    if (uri != null && member != null) return new ViewMemberCheck(member, new ViewURICheck(uri));
    if (uri != null) return new ViewURICheck(uri);
    // Without a URI, such as "none" or an unresolved ID, group view access is required instead.
    if (member != null) return new ViewMemberCheck(member, new ViewGroupCheck(group));
    return new ViewGroupCheck(group);
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();

    // Target details
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    // Any negative ID falls back to the request URI; the permission check tests only -1, so other
    // negatives differ there.
    if (uriid < 0L && !allUris) {
      uri = req.getURI();
    } else if (!allUris) {
      uri = DatabaseQuery.getURIById(db, uriid);
    }

    // Options
    String actiontypes = req.getParameter(StandardParameters.type);
    String sourcetypes = req.getParameter(StandardParameters.source);

    // Context
    Group group = req.getGroup();
    // Template falls back from the group's own template to the global one, then to "default", so
    // it is never null.
    String template = GroupRule.getTemplate(group);
    if (template == null) {
      template = GlobalSettings.getGlobalTemplate();
    }
    if (template == null) {
      template = "default";
    }
    // Look up the role
    Role role;
    boolean manager_in_project = false;
    if (req.getMember() != null) {
      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails userdetails = user_manager.get(db, req.getMember().getId());
      // The first matching role wins, in order approver, manager, contributor; a member matching
      // none is treated as a reviewer.
      if (MemberRule.isApproverForGroup(userdetails, group.getName())) {
        role = Role.APPROVER;
      } else if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroup(userdetails, group.getName())) {
        role = Role.CONTRIBUTOR;
      } else {
        role = Role.REVIEWER;
      }
      // Project manager status depends on the template as well as the member's flags.
      manager_in_project = MemberRule.isManagerForProject(userdetails.flags(), template);
    } else
      role = Role.REVIEWER;

    // Load configuration
    List<String> configFiles = new ArrayList<>();
    try {
      // Attempt to load the configuration for the target
      if (uri != null) {
        // Default source types when a single uri is provided
        if (sourcetypes == null) {
          // Without a source type, a folder maps to "folder", an external URI to "url", and
          // anything else to "document".
          sourcetypes = "folder".equals(uri.getType()) ? "folder":
                  URIs.isExternal(uri)   ? "url" : "document";
        }
        loadURIConfig(configFiles, template, actiontypes, sourcetypes, uri, role);

      // If all targets, list all the option available in the group and documents
      } else if (allUris) {
        // Default source types to report all
        loadAllURIsConfig(configFiles, template, actiontypes, sourcetypes == null ? "folder,document" : sourcetypes, role);
      // Only used the source type to determine the configuration
      } else {
        // Return group configuration, with the source type defaulting to group
        configFiles.add(PSMLFiles.findGroupPublishConfig(
            template, actiontypes, sourcetypes == null ? "group" : sourcetypes, null, null, role, null));
      }
    } catch (FoundationException ex) {
      // A configuration failure ends the request with a server error, so no partial XML is
      // written.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    // Print the configuration files
    final XMLWriter xml = res.getXMLWriter();
    // Every collected configuration fragment is nested inside a single root element.
    xml.openElement("publish-config");
    xml.attribute("manager-in-project", Boolean.toString(manager_in_project));
    for (String config : configFiles) {
      xml.writeXML(config);
    }
    xml.closeElement();
  }

  /**
   * Load configuration for a specific target.
   */
  private void loadURIConfig(List<String> configs, String template, String actiontypes, String sourcetypes, URI uri, Role role) throws FoundationException {
    // Load any configuration for doctype
    String doctype = URIRule.getStyleConfig(uri);
    // URL default configuration
    if (URIs.isExternal(uri)) {
      // External URLs have a configuration chosen by their style configuration doctype.
      URLConfig config = URLFiles.loadURLConfig(doctype, null);
      if (config != null) {
        XMLOutputPrinter out = new XMLOutputPrinter();
        config.printPublishing(new UniversalPrinter(out), role);
        configs.add(out.toString());
      }
    }

    boolean checkGroupPSMLActions = true;
    DocumentConfigHandler handler = new DocumentConfigHandler(null, doctype);
    // PSML default configuration (even if no doctype)
    if (URIRule.isPSML(uri)) {
      String cfg = PSMLFiles.findDocumentPublishConfig(
              template, doctype != null && !"null".equals(doctype) ? doctype : "default", actiontypes, sourcetypes, true, role, handler);
      if (!Strings.isEmpty(cfg)) {
        configs.add(cfg);
        // test if there's an override=true in the returned value
        checkGroupPSMLActions = !cfg.contains("<publishing override=\"true\"");
      }
    }

    // Project level PSML actions if the document config does not
    // define override to true
    if (checkGroupPSMLActions) {
      String[] fn = URIRule.getFilename(uri);
      // The extension is taken from the second element of getFilename without its first character;
      // for ".psml" this gives "psml". Empty or one-character values yield null.
      String ext = Strings.isEmpty(fn[1]) || fn[1].length() < 2 ? null : fn[1].substring(1);
      // The handler passes the override targets from the document config to the group-level
      // lookup.
      configs.add(PSMLFiles.findGroupPublishConfig(
              template, actiontypes, sourcetypes, ext, doctype, role, handler.overrideTargets()));
    }

  }

  /**
   * Load all configuration available for a group, including PSML configuration
   * and URL types configuration.
   */
  private void loadAllURIsConfig(List<String> configs, String template, String actiontypes, String sourcetypes, Role role) throws FoundationException {

    // Find configurations for URL document types
    for (String type : URLFiles.listAvailableTypes(template)) {
      URLConfig config = URLFiles.loadURLConfig(type, null);
      if (config != null) {
        XMLOutputPrinter out = new XMLOutputPrinter();
        config.printPublishing(new UniversalPrinter(out), role);
        configs.add(out.toString());
      }
    }

    // Find publishing configuration for doctypes
    for (String type : PSMLFiles.listAvailableTypes(template, "psml")) {
      DocumentConfigHandler handler = new DocumentConfigHandler(null, type);
      // false: not to include group level options, done at the end
      configs.add(PSMLFiles.findDocumentPublishConfig(
              template, type, actiontypes, sourcetypes, false, role, handler));
    }

    // Project level PSML actions
    configs.add(PSMLFiles.findGroupPublishConfig(template, actiontypes, sourcetypes, null, null, role, null));
  }

}
