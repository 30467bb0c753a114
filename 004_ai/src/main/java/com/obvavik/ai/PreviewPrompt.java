/*
 * Fills a stored prompt template from request parameters and prints the resulting prompt without
 * sending it to a model. When the template references a "document" attachment, or the
 * include-document flag is set, the current document is checked for type and size. It is then
 * converted to a data URI through an AttachmentManager that uses the group's redaction engine. If
 * the template has no such reference, a label and an attachment are appended to it as user content
 * before it is filled.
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
    // Check if AI is supported
    IntelligenceProvider provider = IntelligenceProvider.getGlobal();
    // When no global provider is configured, the request is refused before any parameters are read
    // or any database lookup is made.
    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }
    // Get the prompt ID
    String promptId = req.getParameter("prompt");
    // Read the prompt parameters
    Map<String, String> parameters = new HashMap<>();
    // Strips the 10-character "parameter." prefix, so "parameter.topic=cats" becomes the value
    // "cats" under "topic". A "document" entry added later replaces any parameter with that name.
    req.getParameters().keySet().stream()
        .filter(p -> p.startsWith("parameter."))
        .forEach(p -> parameters.put(p.substring(10), req.getParameter(p, "")));
    // Find the prompt template to use
    Database db = req.getDatabase();
    Member member = req.getMember();
    assert member != null;
    URI uri = req.getURI();
    assert uri != null;
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    PromptTemplate template = Prompts.getPromptTemplate(promptId, uri, group);
    // An ID with no template for this URI and edit group yields BAD_REQUEST rather than an
    // exception.
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt ID");
      return;
    }
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    boolean includeDocument = req.getParameter("include-document", false);
    // The document is attached if the template asks for it or the caller requests it, and both
    // cases go through the same type and size checks.
    if (hasDocumentAttachment || includeDocument) {
      boolean isSupported = AttachmentManager.isSupportedType(uri);
      if (!isSupported) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
        return;
      }
      // A null size skips the limit, a size of 10,000,001 is rejected and exactly 10,000,000
      // passes.
      if (uri.getSize() != null && uri.getSize() > 10_000_000) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
        return;
      }

      // Attach current document if applicable
      AttachmentManager attachmentManager = new AttachmentManager(db, group, member);
      RedactionEngine redaction = RedactionEngine.getInstance(group);
      try {
        // The redaction engine is set before asDataURI is called, so it is in place when the data
        // URI is built. Any exception here ends the request with SERVER_ERROR.
        attachmentManager.setRedactionEngine(redaction);
        parameters.put("document", attachmentManager.asDataURI(uri));
        LOGGER.debug("Document included as attachment: {}", uri.getDisplayTitle());
      } catch (Exception ex) {
        LOGGER.error("Unable to attach document to prompt", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
        return;
      }

      // Add document attachment to prompt if not in template
      if (!hasDocumentAttachment) {
        // Image types get an image label and every other type gets a document label. The
        // attachment reference follows the label and is filled from the "document" parameter.
        if (uri.getType().startsWith("image")) {
          template.addUser(new TextTemplate("\nMy image is:\n"));
        } else {
          template.addUser(new TextTemplate("\nMy document is:\n"));
        }
        template.addUser(new Attachment("document"));
      }
    }
    // Fill out the template
    Prompt prompt = template.toPrompt(parameters);
    // Print the prompt
    UniversalPrinter out = res.getUniversalWriter();
    Prompts.printPrompt(out, prompt);
    out.flush();
  }
}
