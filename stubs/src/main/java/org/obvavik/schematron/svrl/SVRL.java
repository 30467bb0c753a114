// Small replacement of an outside library (schematron), written from its callers.
package org.obvavik.schematron.svrl;

import com.helger.schematron.svrl.jaxb.Dir;
import com.helger.schematron.svrl.jaxb.Emph;
import com.helger.schematron.svrl.jaxb.FailedAssert;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;
import com.helger.schematron.svrl.jaxb.Span;
import com.helger.schematron.svrl.jaxb.SuccessfulReport;

import java.util.ArrayList;
import java.util.List;

/**
 * A Schematron validation report (SVRL): its failed assertions and successful reports.
 */
public final class SVRL {

  private final List<AssertOrReport> failedAsserts = new ArrayList<>();

  private final List<AssertOrReport> reports = new ArrayList<>();

  /**
   * @param output The report, as read by ph-schematron.
   */
  SVRL(SchematronOutputType output) {
    for (Object item : output.getActivePatternAndFiredRuleAndFailedAssert()) {
      if (item instanceof FailedAssert a) {
        this.failedAsserts.add(new AssertOrReport(a.getDiagnosticReferenceOrPropertyReferenceOrText()));
      } else if (item instanceof SuccessfulReport r) {
        this.reports.add(new AssertOrReport(r.getDiagnosticReferenceOrPropertyReferenceOrText()));
      }
    }
  }

  /**
   * @return The failed assertions, in document order.
   */
  public List<AssertOrReport> getFailedAsserts() {
    return this.failedAsserts;
  }

  /**
   * @return Whether the report holds successful reports.
   */
  public boolean hasReports() {
    return !this.reports.isEmpty();
  }

  /**
   * @param items Failed assertions or successful reports.
   * @return Their messages, as plain text.
   */
  public static List<String> toMessageList(List<AssertOrReport> items) {
    List<String> messages = new ArrayList<>(items.size());
    for (AssertOrReport item : items) {
      messages.add(item.getText().toPlainText());
    }
    return messages;
  }

  /**
   * A failed assertion or a successful report.
   */
  public static final class AssertOrReport {

    private final Text text;

    AssertOrReport(List<Object> children) {
      Text found = new Text(List.of());
      for (Object child : children) {
        if (child instanceof com.helger.schematron.svrl.jaxb.Text t) found = new Text(t.getContent());
      }
      this.text = found;
    }

    /**
     * @return Its message.
     */
    public Text getText() {
      return this.text;
    }
  }

  /**
   * The message of an assertion or a report: text with inline markup.
   */
  public static final class Text {

    private final List<Object> content;

    Text(List<Object> content) {
      this.content = content;
    }

    /**
     * @return The text without markup, its white space collapsed.
     */
    public String toPlainText() {
      StringBuilder text = new StringBuilder();
      for (Object part : this.content) {
        if (part instanceof Emph e) text.append(e.getContent());
        else if (part instanceof Dir d) text.append(d.getContent());
        else if (part instanceof Span s) text.append(s.getContent());
        else if (part instanceof org.w3c.dom.Node n) text.append(n.getTextContent());
        else text.append(part);
      }
      return text.toString().replaceAll("\\s+", " ").strip();
    }
  }

}
