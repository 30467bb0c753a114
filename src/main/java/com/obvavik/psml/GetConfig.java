package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;
import com.obvavik.url.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * <pre>
 * get-config
 *
 * URI parameters: none
 *
 * Request parameters: 
 *    extension  For the XREF config in original /get-config request (Requires GROUP)
 *    documentType For a particular DOCUMENT CONFIG file (Requires GROUP)
 *    
 * Get a list of any available Folio XREF config file
 * If a URI is submitted it is checked and a list of appropriate CONFIG files is returned.
 * 
 * </pre>
 *
 */
@Requires(group=true)
public final class GetConfig implements Generator, SingleCheck {
  /**
   * Logger for consistency
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(GetConfig.class);
  
  /**
   * Check for single permissions
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }
    
  /**
   * Process the file.
   * 
   * <pre>
   *  Logic
   *      1) Optionally check docType parameter
   *      2) then URI
   *      3) fallback to UseType
   * </pre>
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, GeneratorException {
    // Request parameters
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = req.getGroup();
    String template = GroupRule.getTemplate(group);

    String ext = req.getParameter(StandardParameters.extension, "");
    String type = req.getParameter(StandardParameters.documenttype, "");
    String urltype = req.getParameter(StandardParameters.urltype, ""); 
    String mediatype = req.getParameter(StandardParameters.mediatype, "");
    String urlString = req.getParameter(StandardParameters.url,"");
    
    URL url = null;
    if (!"".equals(urlString)) {
      try {
        url = RuleUtils.urlEncodeNormalize(urlString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL);
        return;
      }
    }   

    // Find the XREF config file
    File xrefConfigs = GetConfig.findProjectXRefConfig(template);
    
    // Prepare for the response   

    XMLWriter xml = res.getXMLWriter();

    // The URL branch runs for an external URI, or with no URI when a URL type is given, or a media
    // type together with a valid URL; the parentheses matter because && binds tighter than ||.
    if (URIs.isExternal(uri) || uri == null && (!urltype.isEmpty() || (!mediatype.isEmpty() && url != null))) {
      // A. Get the URLConfig       
      // If a seed has been specified, go straight to the URL section
      if (uri != null) {
        // A URI's own style config wins over any urltype parameter.
        urltype = URIRule.getStyleConfig(uri);
      } else if (urltype.isEmpty()) {
        try {
          // Only reached with no URI and no urltype, so the condition above guarantees both a
          // media type and a parsed URL here.
          URLConfig config = URLUtils.findURLConfig(url, null, mediatype);
          if (config != null) {
            urltype  = config.getURLType();
          }
        } catch (FoundationException e) {
          res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE, "Failed to load URL config file for mediatype "+mediatype);
          return;
        }
      }
      // Backup to the default URL type
      if (Strings.isEmpty(urltype)) {
        // With no URI style, no parameter and no matching URL config, the "default" folder is
        // used, so url-type always has a non-empty name.
        urltype = "default";
      }
      String folder = "url"+File.separator+urltype;
      // Print url-type node with proper defined by
      xml.openElement("url-type");
      xml.attribute("definedby", String.join(",", PSMLFiles.listDefinedBy(template, folder)));
      xml.attribute("name", urltype);
      
      // Any XREF configuration from parent project ?
      if (xrefConfigs != null && xrefConfigs.exists())
        GetConfig.includeFile(xml, xrefConfigs, "xref-config.xml");

      // Add the URL config
      try {
        // URL configs load with the labels of the global default template, not the group's
        // template, unlike the PSML and binary branches.
        String owner = GlobalSettings.getGlobalTemplate("default");
        LabelConfig labels = LabelConfigManager.getLabelConfig(owner);
        URLConfig config = URLFiles.loadURLConfig(urltype, labels);
        if (config != null) {
          XMLOutputPrinter out = new XMLOutputPrinter(xml);
          config.print(out);
          out.flush();
        }
      } catch (SAXException | FoundationException ex) {
        // A label or URL config failure is only logged; the url-type element is still written,
        // just without the URL config.
        LOGGER.error("Failed to load label config", ex);
      }
      // Add the URL template
      GetConfig.includeFile(xml, template, folder, "url-template.psml");
      
      // Include editor config for the URL
      GetConfig.includeFile(xml, template, folder, "editor-config.xml");

      // Close the url-type
      xml.closeElement();
    } else if ((uri == null && ext.isEmpty()) || (uri != null && URIRule.isPSML(uri))) {
      // C. Get the PSML configs
      // Determine the PSML type
      if (uri != null) {
        // For a URI the stored style config replaces any documentType parameter.
        type = URIRule.getStyleConfig(uri);
      }
      // Backup to default
      if (Strings.isEmpty(type)) {
        type = "default";
      }
      LabelConfig labelConfig = null;
      try {
        labelConfig = LabelConfigManager.getLabelConfig(template);
      } catch (SAXException ex) {
        // Here a label failure aborts the request, because the document config below is filtered
        // with these labels.
        throw new GeneratorException("Unable to load project labels", ex);
      }
      
      // Who is asking? Which role to use for PSML authoring
      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails userdetails = user_manager.get(db, req.getMember().getId());
      Role role;
      // Roles are tested from approver down, so a member holding several gets the highest one;
      // anyone else falls back to reviewer.
      if (MemberRule.isApproverForGroup(userdetails, group.getName()))
        role = Role.APPROVER;
      else if (MemberRule.isManagerForGroup(userdetails, group.getName()))
        role = Role.MANAGER;
      else if (MemberRule.isContributorForGroup(userdetails, group.getName()))
        role = Role.CONTRIBUTOR;
      else
        role = Role.REVIEWER;
      
      // Gradually apply filters
      String config;
      try {
        config = PSMLFiles.findDocumentConfig(template, type, labelConfig, role);
      } catch (FoundationException ex) {
        // Returns before any element is opened, so no partial document-type node is written.
        res.setError(GeneratorStatus.SERVER_ERROR, "Invalid document config file: "+ex.getMessage());
        return;
      }
      
      String folder = "psml"+File.separator+type;
      // Print the document-type node
      xml.openElement("document-type");
      xml.attribute("definedby", String.join(",", PSMLFiles.listDefinedBy(template, folder)));
      xml.attribute("name", type);
      String css = PSMLFiles.findCSS(template, type);
      if (css != null) {
        xml.attribute("css", css);
      }
      
      // Write the Document validation config
      if (config != null) {
        // The config is raw XML text written as is inside document-type.
        xml.writeXML(config);
      }
      
      // Any XREF configuration from parent project ?
      if (xrefConfigs != null && xrefConfigs.exists())
        GetConfig.includeFile(xml, xrefConfigs, "xref-config.xml");
      
      // Add the document template
      GetConfig.includeFile(xml, template, folder, "document-template.psml");
      
      // Include editor config for the PSML
      GetConfig.includeFile(xml, template, folder, "editor-config.xml");

      // Close document-type node
      xml.closeElement();
    } else {
      // B. Binary package
      // Get URI extension (otherwise the extension parameter is used)
      if (uri != null) {
        // The URI's file extension overrides the extension parameter.
        ext = PSML.getFileExtension(uri);
      }
      String folder = "document"+File.separator+ext;
      // Add the document-extension node
      xml.openElement("document-extension");
      xml.attribute("definedby", String.join(",", PSMLFiles.listDefinedBy(template, folder)));
      xml.attribute("name", ext);
      
      // Any XREF configuration from parent project ?
      if (xrefConfigs != null && xrefConfigs.exists())
        GetConfig.includeFile(xml, xrefConfigs, "xref-config.xml");
      
      // Include media template
      GetConfig.includeFile(xml, template, folder, "media-template.psml");

      // Include editor config for the media resources
      GetConfig.includeFile(xml, template, folder, "editor-config.xml");

      // load the labels
      try {
        // Labels come from the group's template; failure is logged and the node is still closed.
        LabelConfig labels = LabelConfigManager.getLabelConfig(template);
        XMLOutputPrinter out = new XMLOutputPrinter(xml);
        labels.print(out);
        out.flush();
      } catch (SAXException ex) {
        LOGGER.error("Failed to load label config", ex);
      }
      
      // Close the document-extension node
      xml.closeElement();
    }
    // Done!
  }
      
  /**
   * Add configuration file as nodes to the cxml.
   * 
   * @param xml         The XMLWriter.
   * @param template    The name of the template.
   * @param folder      The path until the parent folder of file (including as well the type of config).
   * @param filename    The name of the file (with extension).
   */
  public static void includeFile(XMLWriter xml, String template, String folder, String filename) throws IOException {
    // Create resource file
    TemplateFiles resources = new TemplateFiles(template);
    File config = resources.findFile(folder+File.separator+filename);
    if (config != null)
      includeFile(xml, config, filename);
  }
  
  
  /**
   * Add configuration file as nodes to the cxml.
   * 
   * @param xml         The XMLWriter.
   * @param file        The configuration file object to add.
   * @param filename    The complete name to include.
   * 
   * @throws IOException If any I/O error occurs.
   */
  public static void includeFile(XMLWriter xml, File file, String filename) throws IOException {
    // Node name is the file name without its last extension, lowercased, e.g. "editor-config.xml"
    // gives "editor-config" and type "xml". The name must contain a dot or substring throws.
    String nodename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase();
    String nodetype = filename.substring(nodename.length()+1);
    boolean exists = file.exists() && file.length()>0;
    // Case where it's an existing file but that is empty, we include it as a regular element instead
    if (!"xml".equals(nodetype) || !exists) {
      xml.openElement(nodename);
      // Never null here since substring always returns a string.
      if (nodetype != null)
        xml.attribute("type", nodetype);
    }
    if (exists) {
      try {
        String xmlContent = toXMLWithDeclaration(file);
        // XML-like types (xml, sch, psml) are copied as markup; anything else is wrapped in CDATA
        // so it cannot break the output. Content containing "]]>" would still end the section
        // early.
        if (nodetype == null || "xml".equals(nodetype) || "sch".equals(nodetype)|| "psml".equals(nodetype)) {
          xml.writeXML(xmlContent);
        } else {
          xml.writeXML("<![CDATA[");
          xml.writeXML(xmlContent);
          xml.writeXML("]]>");
        }        
      } catch (IOException ex) {
        // A read failure is logged and the wrapper, if opened, is still closed so the output stays
        // balanced.
        LOGGER.error("Unable to add config file", ex);
      }
    } else
      xml.attribute("unspecified", "true");      
    // Must mirror the open condition above to keep elements balanced.
    if (!"xml".equals(nodetype) || !exists)
      xml.closeElement();
  }
  

  /**
   * 1. find XRef config ?
   * 
   * If a parent project does have an xref-config file then it is used.
   * 
   * @param template  template to generate the output for.
   * 
   * @return          the file (if any).
   */
  protected static File findProjectXRefConfig(String template) {
    // Find config file of project of parent project
    if (Template.isDefault(template)) {
      // The default template has no parent project, so there is no xref config to inherit.
      return null;
    } else
      return TemplateFiles.findFile(new Template(template), new File(Settings.getContextPath()), "config/xref-config.xml");
  }
  
  /**
   * Reads the file as UTF-8 and strips any XML declaration.
   *
   * @param file The input file.
   * @return The XML content without its declaration.
   * @throws IOException If the file cannot be read.
   */
  private static String toXMLWithDeclaration(File file) throws IOException {
    int bufferSize = 8192;
    StringWriter xmlWriter = new StringWriter();
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      char[] buffer = new char[bufferSize];
      int read = in.read(buffer);
      while (read != -1) {
        xmlWriter.write(buffer, 0, read);
        read = in.read(buffer);
      }
    }
    xmlWriter.close();
    String xmlContent = xmlWriter.toString().trim();
    // Drops the declaration up to its first '>' so the content can be embedded in the response;
    // only a declaration followed by a space is recognised, after trimming.
    if (xmlContent.startsWith("<?xml ")) xmlContent = xmlContent.substring(xmlContent.indexOf('>') + 1);
    return xmlContent;
  }
}
