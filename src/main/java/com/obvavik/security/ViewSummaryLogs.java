/*
 * Loads security log summaries for today and the 13 days before it, then writes them as one XML
 * document, with access governed by an admin system permission check. Each day is loaded through
 * SecurityLogSummary.get, newest first, and the summaries keep that order in the output inside a
 * single security-logs element.
 */
package com.obvavik.security;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLogSummary;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Access summaries of all the security logs for 14 days.
 */
@Requires(database=true)
@Output(types=OutputType.XML)
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Summaries are gathered before any XML is written, so the element is opened only after every
    // day has been tried.
    List<SecurityLogSummary> summaries = new ArrayList<>();

    // Last 14 days
    for (int i = 0; i < 14; i++) {
      // Load the summary of the given day
      LocalDate date = LocalDate.now().minusDays(i);
      // A day that fails to load is logged and skipped, so the output can hold fewer than 14
      // summaries while the response still succeeds.
      try {
        SecurityLogSummary summary = SecurityLogSummary.get(date);
        summaries.add(summary);
      } catch (IOException ex) {
        req.getLogger(this).error("Failed to load security log on {}", date, ex);
      }
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("security-logs");
    for (SecurityLogSummary summary : summaries) {
      summary.toXML(xml);
    }
    // Closes the security-logs element opened above; the flush then pushes the buffered XML to the
    // response.
    xml.closeElement();
    xml.flush();
  }

}
