/*
 * Runs the group's query for one page and writes it as a search object: the question, the URL
 * flag, any warning, the paging totals with each hit's score and document fields, then the value
 * counts of each asked facet. SearchBase.process builds the query, facets and warning and calls
 * finish, or calls finishNoIndexes when the group has no index. An IndexException from the query
 * or the counts becomes a server error, and the results are always terminated.
 */
package com.obvavik.search;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;

/**
 * Searches the index of the group and returns a page of results (<code>page</code>, from 1, and
 * <code>pagesize</code>, 20 by default), with the stored fields of each, and the facets asked.
 *
 * <pre>{@code
 * <search question="..." [urls="true"]>
 *   <warning>...</warning>
 *   <results page="1" pagesize="20" total="42" totalpages="3">
 *     <result score="..."><field name="psid">12</field>...</result>
 *   </results>
 *   <facet name="pslabel"><value count="3">draft</value>...</facet>
 * </search>
 * }</pre>
 */
@Requires(group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class Search extends SearchBase {

  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) {
    // SearchBase.process calls this instead of finish when the index list is empty, meaning the
    // group is not indexable.
    res.setError(GeneratorStatus.BAD_REQUEST, "The group is not indexed.");
  }

  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      SearchBase.AllFacets facets, int facetSize, String warning, Catalog catalog, Analyzer analyser,
      boolean addURLsFilter, GeneratorResponse res) throws IOException {
    // Pages count from 1 with 20 hits by default; both parameters are read as longs and cast to
    // int.
    SearchPaging paging = new SearchPaging((int) req.getParameter(StandardParameters.page, 1L),
        (int) req.getParameter(StandardParameters.pagesize, 20L));
    // Declared outside the try so that the finally block can terminate it; it stays null if the
    // query throws, and then nothing is terminated.
    SearchResults results = null;
    try {
      results = LuceneIndexQueries.query(indexes, query, paging);
      // Facets are counted over every hit of the query, not only this page; with no facet fields
      // this is an empty map and no index is read.
      Map<String, LinkedHashMap<String, Integer>> counts = facets.count(indexes, query, facetSize);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("search");
      out.field("question", req.getParameter(StandardParameters.question, ""));
      // Only written when SearchBase found at least one pstype:url object in the indexes.
      if (addURLsFilter) out.field("urls", true);
      // Names any asked facet field missing from the catalog.
      out.field("warning", warning, OutputPrinter.FieldOption.XML_ELEMENT);
      out.startObject("results");
      out.field("page", paging.getPage());
      out.field("pagesize", paging.getHitsPerPage());
      out.field("total", results.getTotalNbOfResults());
      out.field("totalpages", results.getPageCount());
      // Going by the class comment's XML shape, results are repeated elements in XML and an array
      // only in JSON.
      out.startCollection("result", OutputPrinter.CollectionOption.JSON_ONLY);
      for (ScoreDoc hit : results.getScoreDoc()) {
        Document doc = results.getDocument(hit.doc);
        out.startObject("result");
        // A NaN score is left out rather than written.
        if (!Float.isNaN(hit.score)) out.field("score", hit.score);
        out.startCollection("fields", OutputPrinter.CollectionOption.JSON_ONLY);
        for (IndexableField field : doc) {
          out.startObject("field");
          out.field("name", field.name());
          out.field("value", field.stringValue(), OutputPrinter.FieldOption.XML_TEXT);
          out.endObject();
        }
        out.endCollection();
        out.endObject();
      }
      out.endCollection();
      out.endObject();
      out.startCollection("facets", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Map.Entry<String, LinkedHashMap<String, Integer>> facet : counts.entrySet()) {
        out.startObject("facet");
        out.field("name", facet.getKey());
        out.startCollection("values", OutputPrinter.CollectionOption.JSON_ONLY);
        for (Map.Entry<String, Integer> value : facet.getValue().entrySet()) {
          out.startObject("value");
          // Values come in the map's order, most used first.
          out.field("count", value.getValue());
          out.field("value", value.getKey(), OutputPrinter.FieldOption.XML_TEXT);
          out.endObject();
        }
        out.endCollection();
        out.endObject();
      }
      out.endCollection();
      out.endObject();
      out.flush();
    } catch (IndexException ex) {
      // Covers failures of both the query and the facet counts.
      res.setError(GeneratorStatus.SERVER_ERROR, "Unable to run query " + query + ": " + ex.getMessage());
    } finally {
      // Releases the results on success and on error alike.
      if (results != null) results.terminate();
    }
  }

}
