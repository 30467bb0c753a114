package com.obvavik.base.document;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.XLink;

/**
 * Builds PSML from what members write: the text of notes on edits becomes PSML paragraphs.
 */
public final class PSMLContentBuilder {

  private PSMLContentBuilder() {
  }

  /**
   * Prints a note on an edit: its id, date, title, author and its content as PSML (each paragraph of
   * text, separated by blank lines, a <code>para</code>; PSML or XHTML content as it is).
   *
   * @param note The note (an xlink "Documentation-Note")
   * @param out  Where to print
   */
  public static void note(XLink note, UniversalPrinter out) {
    out.startObject("note");
    out.field("id", note.getId().longValue());
    if (note.getDate() != null) out.field("created", ISO8601.format(note.getDate().getTime(), ISO8601.DATETIME));
    out.optionalField("title", note.getContentTitle());
    out.writeEditMembers(note);
    for (Content c : note.getContentsCol()) {
      // Contents without data are skipped. Each other content is printed as its own "content"
      // field.
      if (c.getData() == null) continue;
      StringBuilder psml = new StringBuilder();
      // XML content is copied as it is, without escaping.
      if (c.getType() != null && c.getType().contains("xml")) {
        psml.append(c.getData());
      } else {
        // A paragraph ends at a blank line, which may hold whitespace. "a\n\nb" gives two paras,
        // "a\nb" gives one.
        for (String para : c.getData().strip().split("\\R\\s*\\R")) {
          // Blank paragraphs are dropped, and the text is escaped as XML.
          if (!para.isBlank()) psml.append("<para>").append(XMLUtils.escapeText(para.strip())).append("</para>");
        }
      }
      out.field("content", psml.toString(), OutputPrinter.FieldOption.XML_COPY);
    }
    out.endObject();
  }

}
