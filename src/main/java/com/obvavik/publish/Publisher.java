package com.obvavik.publish;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 *
 *  A class to 'manage' the interaction with the Publish Engine.
 *  This will be used by the CMS so have a new process
 *  created at the ant engine.
 *
 *  The class has methods to add information and build the correct
 *  request, which is posted to the engine when 'run' is called.
 *
 */
public final class Publisher {

  /**
   * Minimum size of message returned in ant behavior
   */
  private final static int BEHAVIOR_SIZE = 3;

  /**
   * The buffer size for reading the response from the engine.
   */
  private static final int BUFFER_SIZE = 2048;

  public enum PublisherAction {PUBLISH, CHECK, CANCEL, CHECKALL,PEEK}

  /**
   * Logger
   */
  private static final Logger logger = LoggerFactory.getLogger(Publisher.class);

  // Used for log
  private String sourceProjectName = null;
  private String sourceActionType = null;
  private String sourceDoctype = null;
  private String sourceUrltype = null;
  private String sourceType = null;

  // the action to perform (behavior follows)
  private final PublisherAction action;

  // Details from request
  private String jsessionid = null;
  private String processID = null;

  // User details
  private String username = null;
  private String userID = null;
  private String userFirstname = null;
  private String userSurname = null;

  // Details from request for user token
  private String userToken = null;
  private String antiCSRFToken = null;

  // Used in the case of bulk export only
  private List<Long> uriIds = null;
  private URI uri;
  private Publication publication;
  private Group group;

  // The response from the engine
  private String response = null;
  private Stack<PublishLogMessage> messages = new Stack<>();
  private String target = null;

  // Used to send parameter to the ant engine
  private final Map<String, List<String>> parameters = new ConcurrentHashMap<>();

  // The sitePrefix
  private final String sitePrefix;

  // The output, set if we want to pipe the response to it
  private UniversalPrinter output;


  /**
   * Set if we are in the situation of a URL being published
   */
  private boolean isUrl = false;

  /**
   * Only public constructor permitted.
   * Set up local parameters for url/post
   * 
   * @param theaction the action to perform.
   */
  public Publisher(PublisherAction theaction) {
    this.action = theaction;

    this.sitePrefix = GlobalSettings.getSitePrefix();
    // Support for publish engine on a different URL
    this.setParameter("ps-host", GlobalSettings.get("publishEngineUrl")  == null? "localhost" : GlobalSettings.get("webSiteAddress"));
    this.setParameter("ps-port", GlobalSettings.getString("apiPort", GlobalSettings.get("webSitePort")));
    this.setParameter("ps-servletPrefix", GlobalSettings.get("servletPrefix"));
    this.setParameter("ps-sitePrefix", this.sitePrefix);
  }

  public void setConfigProjectName(String projectname) {
    this.sourceProjectName = projectname;
  }

  public void setActionType(String actiontype) {
    this.sourceActionType = actiontype;
  }

  public void setSourceDocumentType(String doctype) {
    this.sourceDoctype = doctype;
  }

  public void setSourceURlType(String urltype) {
    this.sourceUrltype = urltype;
  }

  public void setSourceType(String type) {
    this.sourceType = type;
  }

  public void setProcessID(String theprocessID) {
    this.processID = theprocessID;
  }

  public void setJsessionid(String thejsessionid) {
    this.jsessionid = thejsessionid;
  }

  /**
   * Set the group details
   */
  public void setGroup(Group thegroup) {
    this.group = thegroup;
  }

  /**
   * Set the uri details
   */
  public void setUri(URI theuri, Group thegroup, Database db) throws QueryFailedException {
    this.uri = theuri;
    this.publication = DatabaseQuery.getPublicationByRootURI(db, theuri, false);
    this.isUrl = URIs.isExternal(theuri);
  }

  /**
   * Return the process id for this job.
   */
  public String getProcessID() {
    return this.processID;
  }

  /**
   * When the publish action is executed this will give
   * the response from the engine.
   */
  public String getResponse() {
    return this.response;
  }

  /**
   * When the publish action is executed this will give
   * the publish messages from the engine.
   */
  public Stack<PublishLogMessage> getPublishMessages() {
    return this.messages;
  }

  /**
   * Set the user details for passing to engine
   */
  public void setUsername(String theUsername) {
    this.username = theUsername;
  }

  public void setUserID(String theID) {
    this.userID = theID;
  }

  public void setUserFirstname(String theFirstname) {
    this.userFirstname = theFirstname;
  }

  public void setUserSurname(String theSurname) {
    this.userSurname = theSurname;
  }

  public void setUserToken(String theToken) {
    this.userToken = theToken;
  }

  public void setAntiCSRFToken(String theToken) {
    this.antiCSRFToken = theToken;
  }

  /**
   * Set the target to run.
   *
   * @param t the target.
   */
  public void setTarget(String t) {
    this.target = t;
  }

  /**
   * Set the Ids for the bulk option
   */
  public void addUriId(Long uriid) {
    if (this.uriIds == null)
      this.uriIds = new ArrayList<>();
    if (!this.uriIds.contains(uriid)) this.uriIds.add(uriid);
  }

  public void setBatchUriIds(List<Long> ids) {
    // A copy of the list is kept
    if (ids != null) {
      this.uriIds = new ArrayList<>();
      this.uriIds.addAll(ids);
    } else {
      this.uriIds = null;
    }
  }


  /**
   * Set an output to pipe the data to
   *
   * @param out  the output to use
   */
  public void setOutput(UniversalPrinter out) {
    this.output = out;
  }


  /**
   * A general purpose method to set a parameter, used to pass arbitrary parameters.
   *
   * @param pname  The name that will be used for the request parameter
   * @param pvalue The value of the request parameter
   */
  public void setParameter(String pname, String pvalue) {
    // These names are reserved because run() writes type, action and ps-jsessionid itself; a
    // caller value would otherwise be sent twice. Null names or values are dropped silently.
    if (pname == null || pvalue == null ||
        "action".equals(pname) || "type".equals(pname) ||
        "script".equals(pname) || "ps-jsessionid".equals(pname)) return;

    // Repeated names accumulate rather than replace, so each value is sent as a separate
    // name=value pair, e.g. two calls with "ps-param-x" give "&ps-param-x=a&ps-param-x=b".
    List<String> alreadythere = this.parameters.get(pname);
    if (alreadythere == null) {
      alreadythere = new ArrayList<>();
    }
    alreadythere.add(pvalue);
    this.parameters.put(pname, alreadythere);
  }

  /**
   * Sends the request with all parameters to the ant engine and parses its response.
   */
  public void run() throws IOException {

    // Calculate the source type
    calculateSourceType();

    // Check parameters and send request log to STDOUT Publish logger
    if (this.action == PublisherAction.PUBLISH) {
      // PUBLISH needs a target plus at least one subject (uri, group or batch ids); without these
      // the engine request is never sent and an IllegalStateException is thrown instead.
      if ((this.uri != null || this.group != null || this.uriIds != null) && this.target != null) {
        // Create an identifier for this process for logging
        if (this.processID == null) this.processID = "id-" + System.currentTimeMillis();

        // Send this request to the publish logger before going live
        PublishLogMessage msg = PublishLogMessage.newInstance("start", null, this.processID, this.group);
        msg.setURIPath(this.uri == null? null : this.uri.getDecodedPath());
        msg.setContent(buildStartLogMessage());
        msg.setTitle(getTitle());
        PublishLogger.getInstance().info(msg);
      } else {
        throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group and a target.");
      }
    } else if (this.action == PublisherAction.CHECK) {
      // CHECK is accepted with any one of process id, uri or group; other actions are sent with no
      // parameter check at all.
      if (this.processID != null || this.uri != null || this.group != null) {
        // ok
      } else {
        throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group.");
      }
    }

    // Add remaining uri details in the parameters
    addURIDetails();
    // Add group details for the parameters
    addGroupDetails();

    // Add the remaining parameters
    addParameters();

    logger.debug("New {} with id {}", getAction(), getProcessID());

    // If we are still there, let's prepare to post
    URL url = new URL(PublisherUtils.getPublisherURL());
    HttpURLConnection con = (HttpURLConnection) url.openConnection();

    // It sends data
    con.setDoOutput(true);
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setDoInput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

    // Tell the publisher where the documents root is when no separate publish engine URL is configured
    if (GlobalSettings.get("publishEngineUrl") == null) {
      // This is added after addParameters() but before the body is written, so it still reaches
      // the engine; it is not part of the start log message built earlier.
      setParameter("ps-documentsRoot", Settings.getDocumentPath());
    }

    // Send the request
    con.connect();

    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
    try {
      // Only the parameter values go through URLCoder; the action, session id and parameter names
      // are written unencoded, so they must not contain '&', '=' or spaces.
      writer.write("type=ant&action=" + getAction() + (this.jsessionid != null ? ("&ps-jsessionid=" + this.jsessionid) : ""));

      for (Iterator<String> pns = this.parameters.keySet().iterator(); pns.hasNext(); ) {
        String pname = pns.next();
        List<String> pvalues = this.parameters.get(pname);
        for (String pvalue : pvalues) {
          writer.write("&" + pname + "=" + URLCoder.encode(pvalue));
          logger.debug("Sending parameter {} with value {}", pname, pvalue);
        }
      }
    } finally {
      writer.close();
    }

    // Get the response
    int code = con.getResponseCode();
    // On a non-200 status the body is read from the error stream so its text can be put into the
    // exception below.
    InputStream inputStream = code == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
    if (inputStream == null) inputStream = InputStream.nullInputStream();

    StringBuilder out = new StringBuilder();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[BUFFER_SIZE];
    try {
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        // The raw bytes are collected first and decoded once, so multi-byte UTF-8 characters
        // split across two 2048-byte reads are kept whole.
        bytes.write(buffer, 0, read);
      }
    } finally {
      inputStream.close();
    }
    out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

    // Exit if not okay
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException("Request to Publish Engine failed: " + con.getResponseMessage() + " (" + out.toString() + ")");

    // Parse the response and return it
    try {
      PublishResponseHandler handler = PublishLogger.getInstance().createPublishResponseHandler(getProcessID());
      // With an output set the raw engine text is kept as the response and the parsed form goes to
      // the output; otherwise the response is the handler's parsed result.
      if (this.output != null) {
        this.response = out.toString();
        handler.parse(this.response, this.output);
      } else {
        this.response = handler.parse(out.toString());
      }
      this.messages = handler.getMessages();
    } catch (SAXException ex) {
      logger.error("Failed to parse publisher response", ex);
      this.response = out.toString();
      PublishLogMessage msg = PublishLogMessage.newInstance("info", null, this.processID, this.group);
      msg.setContent("Publisher response was: " + response);
      this.messages.add(msg);
      msg = PublishLogMessage.newInstance("fail", null, this.processID, this.group);
      msg.setContent("Failed to parse publisher response, see logs for more details");
      this.messages.add(msg);
    }
  }


  /**
   * Builds an initial log message explaining the details of the publishing request.
   */
  private String buildStartLogMessage() {
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.openElement("script", false);
      xml.attribute("actiontype", this.sourceActionType);
      if (!Strings.isEmpty(this.sourceType)) {
        xml.attribute("sourcetype", this.sourceType);
      }
      if (!Strings.isEmpty(this.sourceUrltype)) {
        xml.attribute("urltype", this.sourceUrltype);
      } else if (!Strings.isEmpty(this.sourceDoctype)) {
        xml.attribute("documenttype", this.sourceDoctype);
      } else if (this.uri != null) {
        // Index 1 of the split filename holds the extension including its leading dot, so
        // substring(1) drops the dot, e.g. ".xml" gives "xml".
        String ext = URIRule.getFilename(uri)[1];
        if (!ext.isEmpty()) {
          xml.attribute("extension", ext.substring(1));
        }
      }
      xml.attribute("target", this.target);
      xml.closeElement();
      xml.openElement("parameters", true);
      for (String pname : this.parameters.keySet()) {
        if (pname.startsWith("ps-param-")) {
          List<String> pvalues = this.parameters.get(pname);
          StringBuilder values = new StringBuilder();
          for (int i = 0; i < pvalues.size(); i++) {
            if (i != 0) {
              values.append(',');
            }
            values.append(pvalues.get(i));
          }
          xml.openElement("parameter", false);
          // Removes the 9-character "ps-param-" prefix, e.g. "ps-param-lang" is logged as "lang";
          // multiple values are joined with commas.
          xml.attribute("name", pname.substring(9));
          xml.attribute("value", values.toString());
          xml.closeElement();
        }
      }
      xml.closeElement();
    } catch (IOException ex) {
      // If the XML cannot be written, a plain fixed text is logged instead so the start message is
      // still sent.
      return "Start of publishing";
    }
    return xml.toString();
  }


  /**
   * Create the ant action (direct match).
   */
  private String getAction() {
    if (this.action == PublisherAction.CANCEL) {
      return "cancel";
    } else if (this.action == PublisherAction.PUBLISH) {
      return "publish";
    } else if (this.action == PublisherAction.PEEK) {
      return "peek";
    } else if (this.action == PublisherAction.CHECK) {
      return "check";
    } else if (this.action == PublisherAction.CHECKALL) {
      return "checkall";
    } else {
      return null;
    }
  }

  /**
   * Create a Title for the request.
   *
   * @return The title as a string to send to the publisher
   */
  private String getTitle() {
    String title = "Publish";
    if (this.sourceActionType != null) {
      // Capitalises the first letter, e.g. "export" becomes "Export"; an empty action type would
      // throw here.
      title = String.valueOf(this.sourceActionType.charAt(0)).toUpperCase() + this.sourceActionType.substring(1);
    }
    if (this.uri != null) {
      title += ("folder".equals(this.uri.getType()) ? " of folder " : " of document ") + this.uri.getDisplayTitle() + " (" + this.uri.getId() + ")";
    } else if (this.group != null) {
      title += " group " + this.group.getName();
    }
    return title;
  }

  /**
   * Initialise the group specific parameters.
   */
  private void addGroupDetails() {
    if (this.group != null) {
      String groupname = this.group.getName();
      this.setParameter("ps-groupName", groupname);
      this.setParameter("ps-groupId", group.getId().toString());

      // The group folder name is based on GlobalSettings sitePrefix() + groupname with '/' not '-'
      String group_path = this.sitePrefix + "/" + this.group.getName().replace('-', '/');

      // This sets /<site_prefix>/<group1/group2>/etc
      this.setParameter("ps-groupFolder", group_path);

      // This sets the group folder, but without the sitePrefix using the GlobalSettings prefix
      this.setParameter("ps-groupFolderNoPrefix", group_path.substring(this.sitePrefix.length()));

      // GroupURI for the publisher properties
      GroupURI guri = null;
      try {
        // Groups flagged "f" take their URI from their folder; the others use the default group
        // URI. A lookup failure only omits the scheme, host and port parameters.
        if (group.getFlags() != null && group.getFlags().contains("f")) {
          guri = GroupRule.getFolderGroupURI(group);
        } else {
          guri = GroupURIRule.getDefaultGroupURI(group);
        }
      } catch (GetCollectionException e) {
        logger.error("Failed to load default Group URI", e);
      }
      if (guri != null) {
        this.setParameter("ps-groupScheme", guri.getScheme());
        this.setParameter("ps-groupHost", guri.getHost().getName());
        this.setParameter("ps-groupPort", guri.getPort().toString());
      }

      // The global template
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      this.setParameter("ps-globalTemplate", globalTemplate);
      // The group own template; if not null, overrides the global one
      String template = this.group.getOwnerDirectory();
      // The group template falls back to the global one, and nothing is sent when both are null.
      if (template == null) template = globalTemplate; // No group own template
      if (template != null) this.setParameter("ps-groupTemplate", template);
    }
  }


  /**
   * Initialize the URI specific parameters
   */
  @SuppressWarnings("deprecation")
  private void addURIDetails() {
    if (this.uri != null) {
      boolean isUrl = URIs.isExternal(this.uri);

      // The style-config is the 'style' attached to the URI
      String styleConfig = URIRule.getStyleConfig(this.uri);
      if (styleConfig != null) {
        this.setParameter(isUrl? "ps-urlType" : "style-config", styleConfig);
      }

      // Send 'uri-type' (add as parameter)
      if (uri.getType() != null) {
        this.setParameter("uri-type", uri.getType());
      }

      // Id
      this.setParameter("ps-uriId", uri.getId().toString());

      // The base URL (note that the host 'name' is used)
      this.setParameter("ps-uriScheme", uri.getScheme());
      this.setParameter("ps-uriHost", uri.getHost().getName());
      this.setParameter("ps-uriPort", uri.getPort().toString());

      // Various forms of the uri path
      // This sets /<site_prefix>/<group1/group2>/etc/file.xml
      String uripath = this.uri.getDecodedPath();
      this.setParameter("ps-uriPath", uripath);

      // This sets the path without the sitePrefix using the GlobalSettings prefix
      // e.g./<group1/group2>/etc/file.xml
      if (!isUrl || uripath.length() >= this.sitePrefix.length())
        this.setParameter("ps-uriPathNoPrefix", uripath.substring(this.sitePrefix.length()));

      // This sets the path without the sitePrefix and the group folder, e.g. /etc/file.xml
      String group_path = this.group == null? null : this.sitePrefix + "/" + this.group.getName().replace('-', '/');
      // Assumes the document sits inside the group folder; only the length is cut, the prefix
      // itself is not checked.
      if (!isUrl && group_path != null)
        this.setParameter("ps-uriPathNoGroup", uripath.substring(group_path.length()));

      // Document ID
      if (this.uri.getDocID() != null) {
        this.setParameter("ps-uriDocumentId", uri.getDocID());
      }

      if (publication != null) {
        this.setParameter("ps-uriPublicationId", publication.getId());
        this.setParameter("ps-uriPublicationType", publication.getType());
      } else if (!isUrl) {
        this.setParameter("ps-uriPublicationType", "default");
      }

      // Set up values for file/folder
      int i = uripath.lastIndexOf('/');
      if (i != -1) {

        // Folder
        this.setParameter("ps-uriFolder", uripath.substring(0, i));

        if (!isUrl) {

          // Folder without the prefix
          this.setParameter("ps-uriFolderNoPrefix", uripath.substring(this.sitePrefix.length(), i));

          // Folder without group (empty if not within the group folder)
          if (group_path != null && uripath.startsWith(group_path) && group_path.length() <= i) {
            String p = uripath.substring(group_path.length(), i);
            this.setParameter("ps-uriFolderNoGroup", p.length() == 0 ? "" : p);
          } else {
            this.setParameter("ps-uriFolderNoGroup", "");
          }
        }

        // File
        String filename = uripath.substring(i + 1);
        this.setParameter("ps-uriFilename", filename);

        int j = uripath.lastIndexOf('.');
        // The dot only counts when it comes after the last slash, so "/a.b/file" has no extension
        // and "/a/file.xml" gives "file" and "xml".
        if (j != -1 && i < j) {
          this.setParameter("ps-uriFilenameNoExt", uripath.substring(i + 1, j));
          this.setParameter("ps-uriExtension", uripath.substring(j + 1));
        } else {
          this.setParameter("ps-uriFilenameNoExt", filename);
          this.setParameter("ps-uriExtension", "");
        }
      }
    } else if (this.uriIds != null && !this.uriIds.isEmpty()) {
      // Batch ids are only sent when no single uri is set, as one comma-separated value, e.g. [3,
      // 7] gives "3,7".
      String ids_param = uriIds.stream()
          .map(Object::toString)
          .collect(Collectors.joining(","));
      this.setParameter("ps-batchIds", ids_param);
    }
  }


  /**
   * Add parameters to send to the engine.
   */
  private void addParameters() {
    // Null values are skipped by setParameter, so unset user or source fields are simply not sent.
    this.setParameter("ps-processId", this.processID);
    this.setParameter("ps-username", this.username);
    this.setParameter("ps-userId", this.userID);
    this.setParameter("ps-userFirstname", this.userFirstname);
    this.setParameter("ps-userSurname", this.userSurname);
    this.setParameter("ps-userToken", this.userToken);
    this.setParameter("ps-anticsrftoken", this.antiCSRFToken);
    this.setParameter("source-projectname", this.sourceProjectName);
    this.setParameter("source-actiontype", this.sourceActionType);
    this.setParameter("source-documenttype", this.sourceDoctype);
    this.setParameter("target", this.target);
    if (this.sourceType != null) {
      this.setParameter("source-type", this.sourceType);
      if ("url".equals(this.sourceType)) {
        this.setParameter("source-urltype", this.sourceUrltype == null ? "default" : this.sourceUrltype);
      }
    }
  }


  /**
   * Calculate the sourcetype if the value is not set from the calling method.
   */
  private void calculateSourceType() {
    // An explicit source type is kept; otherwise precedence is url, then document or folder, then
    // batch, then group, and it stays null if nothing is set.
    if (this.sourceType == null) {
      if (this.isUrl)
        this.sourceType = "url";
      else if (this.uri != null) {
        this.sourceType = "folder".equals(this.uri.getType()) ? "folder" : "document";
      } else if (this.uriIds != null) {
        this.sourceType = "batch";
      } else if (this.group != null) {
        this.sourceType = "group";
      }
    }
  }

}
