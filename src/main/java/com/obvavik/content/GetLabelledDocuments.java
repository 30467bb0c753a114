/*
 * Lists the documents that carry a given label in the request's group by searching that group's
 * Flint index. A group that is not indexable gets a small inline XML error document. Otherwise a
 * predicate query is built from the label, the first page of 20 hits is fetched, and the search
 * results are streamed as XML. Index failures are rethrown as IOException.
 */
package com.obvavik.content;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Searches a Flint index for the documents with the given label and returns the XML search results.
 * 
 */
public final class GetLabelledDocuments implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String label = req.getParameter(StandardParameters.label);
    try {
      IndexMaster master = IndexMaster.getInstance();
      // The not-indexed case still writes a normal XML document with status and message elements,
      // rather than setting an error status.
      if (!master.isIndexable(req.getDatabase(), req.getGroup())) {
        XMLWriter xml = res.getXMLWriter();
        xml.writeXML("<root><status>error</status><message>The group is not indexed.</message></root>");
        return;
      }

      // Colons in the label are backslash-escaped and each run of spaces becomes one underscore.
      // For example, "draft review: v2" becomes the query term pslabel:draft_review\:_v2, and only
      // documents are matched.
      PredicateSearchQuery pq = new PredicateSearchQuery("+pstype:document +pslabel:"+label.replaceAll(":", "\\\\:").replaceAll(" +", "_"));

      int hits_per_page = 20;
      // Only page 1 is requested, so at most the first 20 matches are returned.
      SearchResults results = master.search(req.getDatabase(), req.getGroup(), pq, hits_per_page, 1);

      XMLWriter xml = res.getXMLWriter();
      results.toXML(xml); // Pretty straight forward for search results !
      xml.flush();

    } catch (IndexException ex) {
      // Wraps the IndexException so it fits the IOException allowed by the process signature.
      throw new IOException(ex);
    }

  }

}
