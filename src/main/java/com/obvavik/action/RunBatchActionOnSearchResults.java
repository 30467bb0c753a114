/*
 * A search generator that runs a batch action on every result of the query built by SearchBase,
 * instead of on client-supplied IDs. It builds the processor first, so a bad object or action
 * fails before any search runs. It then fetches one page big enough to hold maxPageSize plus one
 * and rejects larger result sets. Each hit's type must match the object kind, and numeric IDs are
 * collected. The IDs go through the same execute, error mapping and "batch-action" output as
 * RunBatchAction, except that the output lists the collected IDs.
 */
package com.obvavik.action;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.search.SearchBase;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator for running batch actions on search results.
 *
 */
@Requires(member = true, group = true, parameters = {
    "object",
    "action"
  })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class RunBatchActionOnSearchResults extends SearchBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(RunBatchActionOnSearchResults.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(),
        new ViewGroupCheck(req.getGroup()));
  }

  // With no indexes, no action runs. This writes only the action, the object and an empty
  // "indexes" field, and sets no status here.
  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", req.getParameter(StandardParameters.action));
    out.field("object", req.getParameter(StandardParameters.object));
    out.field("indexes", "");
    out.endObject();
    out.flush();
  }

  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes,
      List<Group> groups, ObvaVikQuery query,
      SearchBase.AllFacets facets, int facetSize, String warning, Catalog catalog,
      Analyzer analyser, boolean addURLsFilter, GeneratorResponse res) throws IOException {
    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);

    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) {
      return;
    }
    // The limit defaults to 10000 when the global setting is absent.
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    Collection<Long> ids = new ArrayList<>();
    SearchResults results = null;
    try {
      // The page holds one more than the limit, and the total count is then compared with the
      // limit. With a limit of 10000, a query matching 10001 documents is rejected.
      results = LuceneIndexQueries.query(indexes, query, new SearchPaging(1, max + 1));
      if (results.getTotalNbOfResults() > max) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Too many results (more than maxPageSize global property: "+max+")");
        return;
      }

      // The filters parameter is split on commas, with a backslash as the third split argument.
      // This only detects a task-type filter, with or without a leading plus.
      List<String> filtersParam = Arrays.asList(Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\'));
      // When searching tasks, the task definition ID is used in place of the result's own ID if
      // the document has one.
      boolean tasks = filtersParam.contains("pstype:task") || filtersParam.contains("+pstype:task");

      for (ScoreDoc doc : results.getScoreDoc()) {
        Document result = results.getDocument(doc.doc);
        if (result != null) {
          String id = result.get("psid");
          if (tasks) {
            String defid = result.get("pstaskdefinitionid");
            if (defid != null) id = defid;
          }
          String type = result.get("pstype");
          // A URI action only accepts document, url and folder results, and an XLink action only
          // accepts task and comment results. One mismatched result, or one with no type, aborts
          // the whole request before anything runs.
          if (("uri".equals(object) && !"document".equals(type)
                                    && !"url".equals(type)
                                    && !"folder".equals(type))
          ||  ("xlink".equals(object) && !"task".equals(type) && !"comment".equals(type))) {
            LOGGER.warn("Search result {} with type {} does not match object {}", id, type, object);
            res.setError(GeneratorStatus.BAD_REQUEST, "Search result "+id+" with type "+type+" does not match object "+object);
            return;
          }
          // Unlike a type mismatch, a non-numeric ID is only logged and skipped, so the action
          // runs on fewer objects.
          if (Strings.isDigits(id)) {
            ids.add(Long.valueOf(id));
          } else {
            LOGGER.warn("Ignoring search result with invalid id {}", id);
          }
        }
      }
    } catch (IndexException ex) {
      LOGGER.error("Failed to search index", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to run query "+query.toString()+": "+ex.getMessage());
      return;
    } finally {
      // Runs on the early returns inside the try as well, so search results are always terminated
      // once obtained.
      if (results != null) results.terminate();
    }


    ActionProcessor.ActionResult result;
    try {
      // If the search matched nothing usable, an empty array is passed to execute as is.
      result = processor.execute(ids.toArray(new Long[0]));
    } catch (ActionException ex) {
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    if (!forbidden.isEmpty()) {
      String msg = "Forbidden for "+forbidden.size()+" object"+(forbidden.size() == 1 ? "" :"s")+": "+forbidden.stream().map(Object::toString).collect(Collectors.joining(", "));
      res.setError(GeneratorStatus.FORBIDDEN, msg);
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    // Lists the IDs actually collected from the search, joined by commas.
    out.field("ids", ids.stream().map(Object::toString).collect(Collectors.joining(",")));
    if (result.getPublisherResponse() != null) {
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }
    out.endObject();
    out.flush();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  @Override
  protected boolean supportPredicate() {
    return false;
  }

  @Override
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
    // Adds the action, the object and every "action."-prefixed parameter to the ETag, so the same
    // search with a different action or action settings gets a different ETag.
    for (Map.Entry<String, String> param : req.getParameters().entrySet()) {
      String pname = param.getKey();
      if (StandardParameters.action.getName().equals(pname)
      || StandardParameters.object.getName().equals(pname)
      || param.getKey().startsWith("action.")) {
        etag.append(',').append(pname).append('=').append(param.getValue());
      }
    }
  }

  @Override
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res,
      Catalog catalog, ObvaVikQuery.Builder builder) {
    // Adds nothing to the query builder.
    return true;
  }

}
