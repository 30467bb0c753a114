/*
 * Reports the edit history of one document fragment. It checks that the fragment exists and that
 * the requested edit-id range is ordered, then loads that fragment's edits. It runs origin
 * tracking over each edit's content and writes XML holding the tracked PSML result and the list of
 * edits. A tracking failure is logged and returned as a server error.
 */
package com.obvavik.psml;

import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.document.FragmentTracker;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.obvavik.diffx.DiffException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator to track edits on a fragment.
 *
 */
@Requires(uri=true, group=true, parameters = {"fragment" })
@Output(types = OutputType.XML)
public class TrackFragmentContent implements Generator, SingleCheck {

  /**
   * To write log messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TrackFragmentContent.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs need edit-all-URLs permission; any other URI needs view access for the request
    // group.
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    // Lookups below use the edit group derived from the request group and URI, not the request
    // group itself.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    String fragment = req.getParameter(StandardParameters.fragment);
    // Both ids default to -2 when absent.
    long start_editid = req.getParameter(StandardParameters.start_editid, -2L);
    long end_editid = req.getParameter(StandardParameters.end_editid, -2L);

    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // The order check only applies when end is positive: start 10 with end 5 is rejected, but
    // start 10 with end left at -2 passes.
    if (end_editid > 0 && start_editid > end_editid) {
      res.setError(GeneratorStatus.BAD_REQUEST, "start edit must be before end edit");
      return;
    }

    List<FragmentTracker.Edit> edits = new FragmentTracker(req.getURI(), fragment, group, db)
        .loadEdits(start_editid, end_editid);
    try {
      // Each edit is mapped in list order, so history lines up one-to-one with edits.
      List<TrackedContent<FragmentTracker.Edit>> history = edits.stream()
          .map(FragmentTracker::toTrackedContent)
          .collect(Collectors.toList());
      StringWriter results = new StringWriter();
      // May not have any edits when excluding the last one and it is the initial
      if (!history.isEmpty()) {
        OriginTracker<FragmentTracker.Edit> tracker = new OriginTracker<>();
        // The flag is true for any negative start, including the -2 default.
        TrackedSequence<FragmentTracker.Edit> result = tracker.track(history, start_editid < 0);
        TrackerXMLOutput<FragmentTracker.Edit> resultsOutput = new TrackerXMLOutput<>(results);
        // Each tracked piece of text is tagged with a reference and attributes taken from the edit
        // it came from.
        resultsOutput.setReference(edit -> FragmentTracker.toOriginReference(edit));
        resultsOutput.setTextFormat(edit -> FragmentTracker.toOriginAttributes(edit));
        resultsOutput.write(result);
      }

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("track-changes");
      out.startObject("result");
      // With no history, results stays empty, so the psml field is written empty.
      out.field("psml", results.toString(), OutputPrinter.FieldOption.XML_COPY);
      out.endObject();
      out.startCollection("edits");
      // All loaded edits are listed even when history was empty.
      for (FragmentTracker.Edit edit : edits) {
        edit.print(out);
      }
      out.endCollection();
      out.endObject();
      out.close();
    } catch (DiffException ex) {
      LOGGER.error("Failed to track fragment changes", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to track fragment changes: " + ex.getMessage());
    }
  }

}
