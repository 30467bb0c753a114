package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes the threads of the loading zone, by default or from an XML spec:
 *
 * <pre>{@code
 * <load validate="true" schematron="false" createxrefs="true" index="true"
 *       overwrite="fail|overwrite|summary-if-needed|summary-always" overwrite-properties="false"
 *       errors-as-warnings="false">
 *   <script project="..." doctype="..." target="..." file="[path in zone, all files if none]" confirmed="true">
 *     <param name="..." value="..."/>
 *   </script>
 *   <workflow status="..." priority="..." assignedto="[member id]" due="[date]" labels="a,b"
 *             notify="silent|normal|announce" content-type="text/plain">description</workflow>
 *   <notification subject="..." labels="a,b" notify="silent|normal|announce">message</notification>
 * </load>
 * }</pre>
 *
 * Every part is optional; what is left out keeps the default.
 */
public final class LoadingThreadFactory {

  private LoadingThreadFactory() {
  }

  /**
   * @param username    The member who loads
   * @param contributor Whether the member may add workflow
   * @param group       The group
   * @param zone        The loading zone
   * @return A thread loading the zone with the defaults: PSML validated, cross-references
   *         resolved, documents indexed, existing documents kept
   */
  public static LoadingThread createDefault(String username, boolean contributor, Group group, LoadingZone zone) {
    // Delegates with the group's ID and name.
    return createDefault(username, contributor, group.getId(), group.getName(), zone);
  }

  /**
   * @param username    The member who loads
   * @param contributor Whether the member may add workflow
   * @param groupid     The ID of the group
   * @param groupname   The name of the group
   * @param zone        The loading zone
   * @return A thread loading the zone with the defaults
   */
  public static LoadingThread createDefault(String username, boolean contributor, Long groupid, String groupname, LoadingZone zone) {
    LoadingThread thread = new LoadingThread(username, contributor, groupid, groupname, zone);
    // Only PSML validation is switched on here. Cross-references, indexing and the manifest are on
    // by default, and overwrite is FAIL.
    thread.setValidatePSML(true);
    return thread;
  }

  /**
   * @param spec        The XML spec
   * @param username    The member who loads
   * @param contributor Whether the member may add workflow
   * @param group       The group
   * @param sessionid   The session of the member, for the scripts
   * @param token       The token of the member, for the scripts
   * @param zone        The loading zone
   * @return A thread loading the zone as the spec says
   * @throws SAXException If the spec is not valid
   */
  public static LoadingThread createFromXMLRequest(InputStream spec, String username, boolean contributor, Group group,
      String sessionid, String token, LoadingZone zone) throws SAXException {
    // The spec is applied over the defaults, so any attribute left out keeps them.
    LoadingThread thread = createDefault(username, contributor, group, zone);
    parse(spec, new SpecHandler(thread, thread::addScript, sessionid, token, zone));
    return thread;
  }

  /**
   * @param spec      The XML spec; only its scripts are used
   * @param username  The member who previews
   * @param group     The group
   * @param sessionid The session of the member, for the scripts
   * @param token     The token of the member, for the scripts
   * @param zone      The loading zone
   * @return A thread running the spec's scripts in preview mode
   * @throws SAXException If the spec is not valid
   */
  public static PreviewThread createPreviewFromXMLRequest(InputStream spec, String username, Group group,
      String sessionid, String token, LoadingZone zone) throws SAXException {
    PreviewThread thread = new PreviewThread(username, group, zone);
    // A preview thread is not a loading thread, so the handler ignores load options, workflow and
    // notification, and only its scripts are added.
    parse(spec, new SpecHandler(thread, thread::addScript, sessionid, token, zone));
    return thread;
  }

  private static void parse(InputStream spec, SpecHandler handler) throws SAXException {
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(spec, handler);
    } catch (ParserConfigurationException | IOException ex) {
      // Parser setup and read errors become SAX exceptions, so callers handle one exception type
      // for a bad spec.
      throw new SAXException(ex.getMessage(), ex);
    }
  }

  /**
   * Applies the spec to a thread.
   */
  private static final class SpecHandler extends DefaultHandler {

    private final ProcessThread thread;

    private final Consumer<AntScript> scripts;

    private final String sessionid;

    private final String token;

    private final LoadingZone zone;

    /**
     * These are the scripts of the latest script element, one per file, so each param goes to all
     * of them.
     */
    private final List<AntScript> current = new ArrayList<>();

    private final StringBuilder text = new StringBuilder();

    private Attributes workflow, notification;

    SpecHandler(ProcessThread thread, Consumer<AntScript> scripts, String sessionid, String token, LoadingZone zone) {
      this.thread = thread;
      this.scripts = scripts;
      this.sessionid = sessionid;
      this.token = token;
      this.zone = zone;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // The text is reset at each start tag, so at the end tag of workflow or notification it
      // holds only that element's own text.
      this.text.setLength(0);
      switch (qName) {
        case "load" -> {
          if (this.thread instanceof LoadingThread load) options(load, atts);
        }
        case "script" -> script(atts);
        case "param" -> {
          // A param goes to the scripts of the latest script element. Before any script element,
          // it applies to none.
          for (AntScript script : this.current) script.addParam(required(atts, "name"), required(atts, "value"));
        }
        // The attributes are copied because the parser may reuse the object after this call, and
        // they are read at the end tag.
        case "workflow" -> this.workflow = new AttributesImpl(atts);
        case "notification" -> this.notification = new AttributesImpl(atts);
        // Any unknown element rejects the whole spec.
        default -> throw new SAXException("Unknown element " + qName);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (!(this.thread instanceof LoadingThread load)) return;
      if ("workflow".equals(qName)) workflow(load, this.workflow, this.text.toString().trim());
      if ("notification".equals(qName)) {
        SendNotification notify = load.getNotificationSender();
        String subject = this.notification.getValue("subject");
        if (subject != null) notify.setSubject(subject);
        if (!this.text.toString().isBlank()) notify.setMessage(this.text.toString().trim());
        String labels = this.notification.getValue("labels");
        if (labels != null) notify.setLabels(Strings.split(labels, ','));
        String n = this.notification.getValue("notify");
        if (n != null) notify.setNotify(n);
      }
    }

    private static void options(LoadingThread load, Attributes atts) throws SAXException {
      // Only attributes that are present change a setting. Any value other than exactly "true"
      // sets false.
      if (atts.getValue("validate") != null) load.setValidatePSML(bool(atts, "validate"));
      if (atts.getValue("schematron") != null) load.setValidateSchematron(bool(atts, "schematron"));
      if (atts.getValue("createxrefs") != null) load.setCreateXRefs(bool(atts, "createxrefs"));
      if (atts.getValue("index") != null) load.setIndex(bool(atts, "index"));
      if (atts.getValue("overwrite-properties") != null) load.setOverwriteExistingProperties(bool(atts, "overwrite-properties"));
      // This applies only if validation is still on at this point. With validate="false" it is
      // ignored, because validate is read first.
      if (atts.getValue("errors-as-warnings") != null && load.getValidatePSML() != null)
        load.getValidatePSML().setErrorsAsWarnings(bool(atts, "errors-as-warnings"));
      String overwrite = atts.getValue("overwrite");
      if (overwrite != null) {
        try {
          // For example, "summary-if-needed" becomes SUMMARY_IF_NEEDED. Case does not matter.
          load.setOverwrite(LoadingThread.OverwriteBehavior.valueOf(overwrite.toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException ex) {
          throw new SAXException("Invalid overwrite: " + overwrite);
        }
      }
    }

    private void script(Attributes atts) throws SAXException {
      // Params are applied only to the scripts of this element.
      this.current.clear();
      String file = atts.getValue("file");
      List<IncomingFile> files = new ArrayList<>();
      if (file != null) {
        try {
          files.add(this.zone.newFile(file));
        } catch (IllegalArgumentException ex) {
          // A file the zone rejects makes the spec invalid.
          throw new SAXException(ex.getMessage());
        }
      } else {
        // Without a file, one script is made for each file in the zone, skipping metadata PSML
        // files.
        if (this.zone.isEmpty()) this.zone.loadExistingFiles();
        for (IncomingFile f : this.zone.getIncomingFiles()) if (!f.isMetadataPSML()) files.add(f);
      }
      for (IncomingFile f : files) {
        AntScript script = new AntScript(this.thread, atts.getValue("project"), atts.getValue("doctype"),
            required(atts, "target"), this.sessionid, this.token, f);
        // A script is confirmed unless the attribute is exactly "false".
        script.setConfirmed(!"false".equals(atts.getValue("confirmed")));
        this.current.add(script);
        this.scripts.accept(script);
      }
    }

    private static void workflow(LoadingThread load, Attributes atts, String description) throws SAXException {
      AddWorkflow workflow = new AddWorkflow(load);
      workflow.setStatus(required(atts, "status"));
      workflow.setPriority(atts.getValue("priority"));
      String assign = atts.getValue("assignedto");
      if (assign != null && !assign.isEmpty()) {
        // Only a string of digits is accepted as a member ID. An empty value means unassigned.
        if (!Strings.isDigits(assign)) throw new SAXException("Invalid assignedto: " + assign);
        workflow.setAssignTo(Long.valueOf(assign));
      }
      String due = atts.getValue("due");
      try {
        if (due != null && !due.isEmpty()) workflow.setDueDate(XLinkRule.parseDueDate(due));
        // The content type defaults to text/plain. An empty description is passed as null to
        // validation.
        String type = atts.getValue("content-type") == null ? "text/plain" : atts.getValue("content-type");
        workflow.setDescription(XLinkRule.validateContent(type, description.isEmpty() ? null : description));
        workflow.setContentType(type);
      } catch (ParseException | FoundationException ex) {
        throw new SAXException("Invalid workflow: " + ex.getMessage());
      }
      String labels = atts.getValue("labels");
      if (labels != null) workflow.setLabels(Strings.split(labels, ','));
      workflow.setNotification(Notify.fromString(atts.getValue("notify")));
      load.setWorkflow(workflow);
    }

    private static boolean bool(Attributes atts, String name) {
      return "true".equals(atts.getValue(name));
    }

    private static String required(Attributes atts, String name) throws SAXException {
      String value = atts.getValue(name);
      if (value == null || value.isEmpty()) throw new SAXException("Missing attribute " + name);
      return value;
    }
  }

}
