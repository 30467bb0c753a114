package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.FragmentEditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * API endpoint to merge an external URI into another external URI.
 * <p>
 * Checks for links using the old URI and updates them to point to the new URI.
 * <pre>{@code
 * <parameters>
 * <url>                      URL of the external URI to merge      </url>
 * </parameters>
 * }</pre>
 * @category REST API
 *
 * @api {uri} /uri/merge?url=:url  Merge an external URI
 * @apiName merge-uris-external
 * @apiGroup URI
 *
 * @apiUse member
 * @apiUse uri_empty
 *
 * @apiParam {String} url the URL of the external URI to merge
 *
 * @apiDescription
 *  API to merge an external URI into another.
 *  All links and discussion comments are moved over.
 *  The former external URI is archived.
 *
 * @resource
 *  URI to merge into
 *
 * @response uri-merge
 *  <uri-merge links="int" discussions="int">[external uri]</uri-merge>
 */
@Requires(member=true, uri=true, parameters="url")
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class MergeExternalURI implements Generator, SingleCheck {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MergeExternalURI.class);

  // Only external URIs can be merge targets; any other URI gets a forbidden check before member
  // permissions are looked at.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    // merging external URLs should be done by editors
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    Database db = req.getDatabase();

    // the URI to merge into
    URI uri = req.getURI();
    Member member = req.getMember();

    // fetch the url
    String urlString = req.getParameter(StandardParameters.url);
    URL url = null;
    try {
      // The URL is normalized before lookup, so a differently encoded form of the same address
      // still finds the stored URI.
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "Invalid URL "+urlString+": "+ex.getMessage());
      return;
    }

    // get the uri to map from
    URI muri = URIRule.getURIByURL(req.getDatabase(), url);
    if (muri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URL not found");
      return;
    } else if (!muri.getExternal()){
      res.setError(GeneratorStatus.BAD_REQUEST, "URL is not external");
      return;
    }
    // Merging a URI into itself would rewrite links to the same ID and then archive the only copy,
    // so it is rejected.
    if (muri.equals(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URL can not be merged with itself");
      return;
    }

    // set of source uris affected
    Set<URI> xref_uris = new HashSet<URI>();

    // merge in all the xrefs
    List<String> source_fragments = new ArrayList<String>();
    // Each xlink joins the old URI's locator to a source locator. The source URI and fragment come
    // from the other locator of the same xlink.
    List<LocatorForXLink> xrefs = DatabaseQuery.getLocatorForXLinksByURIReverseXRef(db, muri);
    for (LocatorForXLink lfx : xrefs) {
      if (!checkLocatorForXLink(res, muri, lfx))
        return;

      // get the URI that links to the old location, and get the fragment from the other locator
      URI suri = null;
      String fragment = null;
      for (LocatorForXLink lfx2 : lfx.getXLink().getLocatorsForXLinkCol()) {
        // This compares references, not equals, so only the locator returned by the query is
        // skipped.
        if (lfx2 != lfx) {
          Locator loc2 = lfx2.getLocator();
          suri = loc2.getURI();
          fragment = loc2.getFragment();
          break;
        }
      }
      if (suri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Reversexref ID "+lfx.getXLink().getId()+" does not have a source URI.");
        return;
      }

      // don't process the same fragment twice
      String key = suri.getId()+"-"+fragment;
      if (source_fragments.contains(key))
        continue;
      source_fragments.add(key);

      // replace the fragment in this uri
      if (!updateFragment(res, db, member, uri, muri, suri, fragment))
        return;

      // The source URIs are collected in a set so that each one is broadcast once, however many of
      // its fragments were rewritten.
      xref_uris.add(suri);
    }

    // move all discussions to the new location
    List<LocatorForXLink> discussions = DatabaseQuery.getLocatorForXLinksByURIDiscussion(db, muri);
    // Discussions are moved by pointing each locator at the matching fragment locator on the
    // target URI. No content is rewritten.
    for (LocatorForXLink lfx : discussions) {
      if (!checkLocatorForXLink(res, muri, lfx))
        return;
      // fetch the matching target uri locator
      Locator new_loc = LocatorRule.getLocatorByURIFragment(db, uri, lfx.getLocator().getFragment());
      // update the locator
      lfx.setLocator(new_loc);
    }

    // update the data
    Date date = new Date();
    uri.setLastModified(date);
    muri.setArchived(true);
    muri.setDateArchived(date);
    muri.setLastModified(date);

    // update the history
    URIRule.addURIHistoryXLink(muri, member, db);

    // apply changes so far
    req.getTransaction().commitAndStart();

    // broadcast changes
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch("Merging URL "+muri.getId()+" into URL "+uri.getId());
    changes.startBatch(db, batch);
    changes.modifyURI(db, batch, uri, Collections.<Group>emptyList());
    changes.archiveURI(db, batch, muri, Collections.<Group>emptyList());
    // broadcast xrefs changes
    for (URI uri2 : xref_uris) {
      // External URIs have no groups, so their change is broadcast with an empty group list.
      if (uri2.getExternal()) {
        changes.modifyURI(db, batch, uri2, Collections.<Group>emptyList());
      } else {
        changes.modifyURI(db, batch, uri2, DatabaseQuery.getGroupsByURIIdCol(db, uri2.getId()));
      }
    }
    // broadcast discussion changes
    for (LocatorForXLink lfx : discussions) {
      // broadcast reply changes
      XLink xl = lfx.getXLink();
      Collection<Group> grps = XLinkRule.getGroups(xl);
      changes.modifyComment(db, xl, grps);
      // A discussion with no role also has its replies re-broadcast. All replies use the parent's
      // groups.
      if (lfx.getRole() == null) {
        for (XLink reply : xl.getRepliesCol()) {
          changes.modifyComment(db, reply, grps);
        }
      }
    }
    changes.completeBatch(db, batch);

    // return the merged URI
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-merge");
    // These counts are the number of xlinks and discussions found. Fragments skipped as duplicates
    // are still counted.
    out.field("links", xrefs.size());
    out.field("discussions", discussions.size());
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

  // Rewrites one fragment of the source URI so its links point to the target URI ID. Returns false
  // after setting an error on the response.
  private boolean updateFragment(GeneratorResponse res, Database db, Member author, URI uri, URI muri, URI suri, String fragment) throws IOException, DatabaseException {
    // get the edit group of the source uri
    Group edit_grp = GroupRule.getEditGroup(db, null, suri);
    // retrieve the fragment contents
    DocumentContentResolver resolver = new DocumentContentResolver(suri.getId(), edit_grp.getName());
    resolver.setPSMLFormat(true);
    resolver.setFragment(fragment);
    // XML transformation
    StringWriter newcontent = new StringWriter();
    UpdateTargetURI replacer = new UpdateTargetURI(newcontent, muri.getId(), uri.getId());
    try {
      InputStream in = resolver.getContent(db);
      // An empty stream is treated as a missing fragment, and an error is reported instead of
      // storing empty content.
      if (in.available() == 0) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Reversexref frag "+fragment+" doesn't exist in URIID "+suri.getId());
        return false;
      }
      XMLHelpers.parse(in, replacer);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document content: "+ex.getMessage());
      return false;
    }

    // store the new content
    String content = newcontent.toString();
    LOGGER.debug("URIID {} fragment {} new content {}", suri.getId(), fragment, content);
    FragmentEditor editor = new FragmentEditor(suri, fragment, author, edit_grp);
    // The last flag is false only for the fragment named "default", compared without regard to
    // case.
    editor.edit(db, content, "application/vnd.obvavik.psml+xml", null, null, !"default".equalsIgnoreCase(fragment));
    if (editor.getStatus() != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String m : editor.getErrors())
        msg.append("\n").append(m);
      // Each error message is prefixed with a newline, and substring(1) drops the first one. With
      // no messages the result is an empty string.
      String messages = msg.length() > 0 ? msg.substring(1) : "";
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to edit "+fragment+" on URIID "+suri.getId()+": "+messages);
      return false;
    }
    suri.setLastModified(new Date());

    return true;
  }

  /**
   * Checks fragment xref locator and source URI.
   */
  private static boolean checkLocatorForXLink(GeneratorResponse res, URI muri, LocatorForXLink lfx) {
    // Every locator passed here must belong to the URI being merged. A mismatch aborts the whole
    // merge.
    Locator loc = lfx.getLocator();
    if (!muri.equals(loc.getURI())) {
      res.setError(GeneratorStatus.SERVER_ERROR, "LocatorForXLinkID "+lfx.getId()+" is not attached to URIID "+muri.getId());
      return false;
    }
    return true;
  }

  /**
   * Parse a PSML document and replace references to an URI ID by another.
   */
  private final class UpdateTargetURI extends DefaultHandler {

    /** the document being created */
    private XMLWriter xml = null;

    /** the old target URI ID */
    private final String oldURIID;

    /** the new target URI ID */
    private final String newURIID;

    UpdateTargetURI(Writer output, Long old_uriid, Long new_uriid) {
      this.xml = new XMLWriterNSImpl(output);
      this.oldURIID = old_uriid.toString();
      this.newURIID = new_uriid.toString();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.xml.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      try {
        // An empty namespace URI is passed as null so the element is written without a namespace.
        this.xml.openElement(Strings.isEmpty(uri)? null : uri, lName, true);
        String uriid = null;
        // if it's a link element targeting the old URIID
        if (("link".equals(lName) || "xref".equals(lName) || "blockxref".equals(lName)) && this.oldURIID.equals(atts.getValue("uriid"))) {
          // retarget the URI ID and clear href and docid attributes
          uriid = this.newURIID;
        }
        // copy the attributes, ignoring namespace prefixes
        for (int i = 0; i < atts.getLength(); i++) {
          String name = atts.getLocalName(i);
          String value = atts.getValue(i);
          if (uriid != null) {
            if ("uriid".equals(name))
              value = uriid;
            else if ("href".equals(name) || "docid".equals(name))
              value = "";
          }
          // Attributes are written with their local name and namespace URI, so the writer rebuilds
          // prefixes from the recorded mappings.
          this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), name, value);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
       try {
         this.xml.closeElement();
       } catch (IOException ex) {
         throw new SAXException("Failed to close element "+lName, ex);
       }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }
}
