/*
 * Builds the prompt that would be sent to the AI provider for a document and writes it out instead
 * of calling a model. process uses the same checks and preparation as the answering generator: the
 * provider must be set and the template is looked up for the edit group. It then merges
 * "parameter."-prefixed request values and, if needed, the document as a data URI.
 * template.toPrompt fills the template, and print writes the model settings, system text and each
 * user content.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.AttachmentManager;
import com.obvavik.ai.core.IntelligenceProvider;
import com.obvavik.ai.core.Prompts;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.obvavik.ai.prompt.Attachment;
import net.obvavik.ai.prompt.Content;
import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(uri=true, group=true, member=true, parameters="prompt")
public final class PreviewPrompt implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(PreviewPrompt.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    IntelligenceProvider provider = IntelligenceProvider.getGlobal();

    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }

    // Get values from the request
    String promptId = req.getParameter("prompt"); // required: we know this is set
    // "parameter.lang=fr" becomes template parameter "lang" with value "fr", because the
    // ten-character prefix is removed.
    Map<String, String> parameters = new HashMap<>();
    // we need to collect all the other parameters
    req.getParameters().keySet().stream().filter(p -> p.startsWith("parameter.")).forEach(p -> parameters.put(p.substring(10), req.getParameter(p, "")));
    Database db = req.getDatabase();
    Member member = req.getMember();
    assert member != null; // we know it is required
    URI uri = req.getURI();
    assert uri != null; // we know it is required
    // The template lookup and the redaction engine are both scoped to this edit group.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Get prompt from ID
    PromptTemplate template = Prompts.getPromptTemplate(promptId, group);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt ID");
      return;
    }

    // this will check if we need to attach content of the current document
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    boolean includeDocument = req.getParameter("include-document", false);
    // A template that already refers to "document", or include-document=true, triggers the type
    // and size checks below and the attachment.
    if (hasDocumentAttachment || includeDocument) {
      // We need to include the document
      boolean isSupported = AttachmentManager.isSupportedType(uri);
      if (!isSupported) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
        return;
      }
      // A null size passes this check.
      if (uri.getSize() != null && uri.getSize() > 10_000_000L) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
        return;
      }

      // Get the URI as an attachment (this may be an image)
      AttachmentManager attachmentManager = new AttachmentManager(db, group, member);
      // The engine is made only when a document is attached and is used just to build the
      // attachment, so the preview shows content as it would be sent.
      RedactionEngine redaction = RedactionEngine.getInstance(group);
      try {
        attachmentManager.setRedactionEngine(redaction);
        parameters.put("document", attachmentManager.asDataURI(uri));
        LOGGER.debug("Document included as attachment: {}", uri.getDisplayTitle());
      } catch (Exception ex) {
        LOGGER.error("Unable to attach document to prompt", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
        return;
      }
      // The attachment is appended with a text label only when the template does not place
      // "document" itself.
      if (!hasDocumentAttachment) {
        if (uri.getType().startsWith("image"))
          template.addUser(new TextTemplate("\nMy image is:\n"));
        else
          template.addUser(new TextTemplate("\nMy document is:\n"));
        template.addUser(new Attachment("document"));
      }
    }

    // Get the prompt
    Prompt prompt = template.toPrompt(parameters);

    // print flushes the printer once the whole "prompt" object is written.
    UniversalPrinter printer = res.getUniversalWriter();
    print(printer, prompt);

  }

  private void print(UniversalPrinter printer, Prompt prompt) {
    printer.startObject("prompt");
    printer.field("id", prompt.getId());
    printer.field("type", prompt.getType());
    printer.field("owner", prompt.getOwner());
    printer.field("max-tokens", prompt.getMaxTokens());
    // The temperature is written as a string, so 0.7 appears as "0.7".
    printer.field("temperature", Double.toString(prompt.getTemperature()));
    String model = prompt.getModel();
    // The model field is left out when the prompt has no model set.
    if (model != null) printer.field("model", model);
    printer.field("system", prompt.getSystem(), OutputPrinter.FieldOption.XML_ELEMENT);
    printer.startCollection("contents");
    // Each user content becomes one "content" object that carries its media type.
    for (Content content : prompt.getUser()) {
      printer.startObject("content");
      printer.field("mediatype", content.mediaType());
      // Text content is written as an XML element; other content goes out under "bytes".
      if (content.isText()) {
        printer.field("text", content.getText(), OutputPrinter.FieldOption.XML_ELEMENT);
      } else {
        printer.field("bytes", content.getText());
      }
      printer.endObject();
    }
    printer.endCollection();
    printer.endObject();
    printer.flush();
  }

}
