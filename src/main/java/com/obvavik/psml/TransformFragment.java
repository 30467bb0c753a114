package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.obvavik.diffx.DiffException;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Applies a transformation to the content of a fragment and saves the result if specified.
 *
 * <p>Accepts a request with the following parameters:
 *
 * <ul>
 * <li><i>uri</i>           (required)         Parent URI for the fragment</li>
 * <li><i>fragment</i>      (string, required) ID of the fragment</li>
 * <li><i>transformation</i>(string, required) name of the transformation to apply to fragment</li>
 * <li><i>preview</i>       (boolean)          whether to preview the transformation without saving it</li>
 * <li><i>note</i>          (string)           edit note to accompany the save</li>
 * <li><i>note_title</i>    (string)           edit note title</li>
 * <li><i>note_labels</i>   (string)           comma-separated list of labels to accompany the edit note</li>
 * <li><i>labels</i>        (string)           comma-separated list of labels to accompany the edit</li>
 * <li><i>lastmodified</i>  (string)           last modified date</li>
 * </ul>
 *
 */
@Requires(uri=true, group=true, member=true, parameters = {"fragment", "transformation"})
public final class TransformFragment implements Generator, SingleCheck {

  /**
   * Default maximum number of changes before stopping to diff.
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  // Captures the labels attribute value of the first element only, e.g. "a,b" from <fragment
  // id="x" labels="a,b">.
  private static final Pattern FRAGMENT_LABELS = Pattern.compile("^<[^>]+\\slabels=\"([^\"]*)");

  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(),
      URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Apply the transformation to a fragment and preview the result
    String fragment = req.getParameter(StandardParameters.fragment);
    String transformation = req.getParameter(StandardParameters.transformation);
    boolean preview = req.getParameter(StandardParameters.preview, false);
    boolean diff = req.getParameter(StandardParameters.diffx, false);

    Map<String, String> parameters = new HashMap<>();
    // Request parameters prefixed "parameter." are passed to the transformation without the
    // prefix, e.g. "parameter.level=2" becomes "level" -> "2"; missing values become empty
    // strings.
    req.getParameters().keySet().stream().filter(p -> p.startsWith("parameter."))
        .forEach(p -> parameters.put(p.substring("parameter.".length()), req.getParameter(p, "")));

    Member author = req.getMember();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Check the fragment
    if (LocatorRule.isValidFragmentID(fragment)) {
      // A valid ID can still match an existing fragment that differs only in case, which is
      // reported as not found.
      if (URIRule.isInvalidFragment(uri, group, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH, "A fragment with this ID exists with a different case");
        return;
      }
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID);
      return;
    }

    // Reload the transformation if necessary
    if (req.getParameter(StandardParameters.reload, false)) {
      // Clearing the cache before looking up the script makes edited transformation files take
      // effect.
      PSMLTransformer.clearCache();
    }

    // Verify the transformation file
    File xsltScript = PSMLTransformer.getTransformationScript(group, transformation);
    if (xsltScript == null || !xsltScript.exists()) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid transformation " + transformation);
      return;
    }

    // Return the content
    XMLWriter xml = res.getXMLWriter();

    // compute difference between final result of transformation vs existing content?
    if (diff) {
      String difference;
      try {
        // The diff path transforms in memory and returns before any lock or save, so it never
        // changes the document.
        difference = this.transformAndDiff(uri, group, author, db, fragment, xsltScript, parameters);
      } catch (Exception ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to perform diff on content: "+ex.getMessage());
        return;
      }
      xml.openElement("fragment-transform");
      xml.attribute("diff", "true");
      xml.writeXML(difference);
      xml.closeElement();
      return;
    }

    PSMLTransformer transformer = new PSMLTransformer(uri, group, author, db);
    // Perform transformation
    String transformedContent;
    try {
      // The preview and save paths share this transformed content; transformation errors stop
      // before the lock is taken.
      transformedContent = transformer.transformFragment(fragment, xsltScript, parameters);
    } catch (ObvavikException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    // When previewing the transformation, do not save
    if (preview) {
      xml.openElement("fragment-transform");
      xml.attribute("preview", "true");
      xml.writeXML(transformedContent);
      xml.closeElement();
      return;
    }

    // Check if this edit can be saved (no other edit for the same URI ongoing)
    URIEditLock lock = URIEditLock.newInstance(uri.getId());
    // Fails immediately instead of waiting when another save holds the lock for this URI.
    if (!lock.lock()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }

    // Save the resulting content
    String new_content;
    try {
      // Captured before the edit so indexing can compare against the previous modification time.
      Date previousModified = uri.getLastModified();
      FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);

      // Process the edit notes
      String notesContent = req.getParameter(StandardParameters.note, "");
      // An empty note is turned into null, so no note content is passed to the editor.
      if (notesContent.isEmpty()) notesContent = null;
      String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
      String nLabels = req.getParameter(StandardParameters.note_labels, "");
      // Note labels are split on commas with no trimming, e.g. "a, b" gives "a" and " b".
      String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
      editor.setNotes(notesContent, notesTitle, notesLabels);

      // Check if this could be a clash problem
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      // editClash reports its own error on the response, so returning here is enough.
      if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res)) return;

      // Labels
      String labs = req.getParameter(StandardParameters.labels);
      Matcher m = FRAGMENT_LABELS.matcher(transformedContent);
      // Explicit labels take precedence; only when the parameter is absent are labels taken from
      // the transformed content's root element.
      if (labs == null && m.find()) {
        labs = m.group(1);
      }
      if (!URIUtils.checkLabels(res, labs)) return;
      // A null or empty label string means no labels are set on the edit.
      String[] labels = labs == null || labs.isEmpty() ? null : labs.split(",");

      // Save the fragment
      editor.edit(db, transformedContent, "application/vnd.obvavik.psml+xml", null, labels,
          !"default".equalsIgnoreCase(fragment));

      // Check for errors in saving
      FragmentEditor.Status status = editor.getStatus();
      // Joined before the status checks so every error response carries all editor messages.
      String messages = String.join("\n", editor.getErrors());

      if (status == FragmentEditor.Status.XREF_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
        return;
      }
      if (status == FragmentEditor.Status.VALIDATION_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
        return;
      }
      if (status == FragmentEditor.Status.NOT_MODIFIED) {
        res.setError(GeneratorStatus.SERVER_ERROR,  URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
        return;
      }
      if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
        res.setError(GeneratorStatus.SERVER_ERROR,  URIErrorID.FRAGMENT_CREATION_ERROR, messages);
        return;
      }

      // On success
      uri.setLastModified(new Date());

      // Commit changes and start a new transaction
      req.getTransaction().commitAndStart();

      // Read the new content
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment(fragment);
      resolver.setPSMLFormat(true);
      try (InputStream in = resolver.getContent(db)) {
        new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR,  "Failed to load document's content: " + ex.getMessage());
        return;
      }

      // Just return the empty content otherwise
      if (new_content == null || new_content.isEmpty()) {
        // Guarantees the response always wraps at least an empty fragment element.
        new_content = "<fragment/>";
      }

      // Index the edited fragment and target URIs (so that they can be updated)
      PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, previousModified, "Editing");

    } finally {
      // Runs on every early return above, including clash, label and save errors, so the lock is
      // never left held.
      lock.unlock();
    }

    xml.openElement("fragment-transform");
    xml.writeXML(new_content);
    xml.closeElement();

  }

  /**
   * Perform transformation on the current content of the fragment and return difference with existing
   * content.
   *
   * @param uri           URI of the document to transform
   * @param group         Group of that document
   * @param author        Member performing the transformation
   * @param db            Database to connect to
   * @param fragment      Fragment to transform
   * @param xsltScript    Script to use for the transformation
   * @param parameters    Parameters used for the transformation
   * @return The result of the diff as PSML
   * @throws IOException
   * @throws URIException
   * @throws DiffException
   * @throws ObvavikException
   */
  private String transformAndDiff(URI uri, Group group, Member author, Database db, String fragment, File xsltScript, Map<String, String> parameters) throws IOException, URIException, DiffException, ObvavikException {
    // Load current document
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(fragment);
    resolver.setPSMLFormat(true);
    String currentContent;
    try (InputStream in = resolver.getContent(db)) {
      currentContent = Strings.toString(in, StandardCharsets.UTF_8);
    }

    // Transform document (in-memory)
    PSMLTransformer transformer = new PSMLTransformer(uri, group, author, db);
    String transformedContent = transformer.transformFragmentContent(currentContent, xsltScript, parameters);

    // Compute diff
    StringWriter diffout = new StringWriter();
    // The event limit caps diff work; the global setting "diffXMaxEvents" overrides the 4,000,000
    // default.
    PSMLDiffer differ = new PSMLDiffer(GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS));
    // The transformed content is the first argument and the current content the second, so the
    // order of the two sides follows this call.
    differ.diff(new StringReader(transformedContent), new StringReader(currentContent), diffout);
    return diffout.toString();
  }

}
