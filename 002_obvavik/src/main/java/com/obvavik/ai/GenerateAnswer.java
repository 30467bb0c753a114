/*
 * Answers a stored prompt with the configured AI provider and writes the reply for a given
 * document. process checks the provider and looks up the prompt template for the URI's edit group.
 * It fills the template with "parameter."-prefixed request values and, when needed, the document
 * as a data URI. It then sends it through a provider-specific client. print undoes redaction on
 * the answer and writes it as raw text, plus PSML, HTML and XML forms when each conversion
 * succeeds. Each failing step sets an error status and returns before any output is written.
 */
package com.obvavik.ai;

import com.obvavik.ai.anthropic.AnthropicApiClient;
import com.obvavik.ai.anthropic.BedrockApiClient;
import com.obvavik.ai.core.AttachmentManager;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProvider;
import com.obvavik.ai.core.IntelligenceProviderClient;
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
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.obvavik.ai.anthropic.model.MessageContent;
import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.MessageUsage;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.ai.prompt.Attachment;
import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Requires(uri=true, group=true, member=true, parameters="prompt")
public final class GenerateAnswer implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateAnswer.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member view check wraps a view-URI check on the request's group and URI, so both are
    // tested for the single check.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // The provider is global, not per group; NONE stops the request before any parameter or
    // database work.
    IntelligenceProvider provider = IntelligenceProvider.getGlobal();

    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }

    // Get values from the request
    String promptId = req.getParameter("prompt"); // required: we know this is set
    // Only parameters named "parameter.<name>" reach the template, with the ten-character prefix
    // stripped: "parameter.topic=x" becomes "topic" → "x", and a missing value becomes "".
    Map<String, String> parameters = new HashMap<>();
    // we need to collect all the other parameters
    req.getParameters().keySet().stream().filter(p -> p.startsWith("parameter.")).forEach(p -> parameters.put(p.substring(10), req.getParameter(p, "")));
    Database db = req.getDatabase();
    Member member = req.getMember();
    assert member != null; // we know it is required
    URI uri = req.getURI();
    assert uri != null; // we know it is required
    // The edit group comes from the request group and the URI, and it selects both the prompt
    // template and the redaction engine.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Get prompt from ID
    PromptTemplate template = Prompts.getPromptTemplate(promptId, group);
    // An unknown prompt ID for this group gives BAD_REQUEST.
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt ID");
      return;
    }

    // We need the engine to unredact the response
    RedactionEngine redaction = RedactionEngine.getInstance(group);

    // this will check if we need to attach content of the current document
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    // The document is attached when the template already refers to a "document" attachment or when
    // the caller sets include-document, which defaults to false.
    boolean includeDocument = req.getParameter("include-document", false);
    if (hasDocumentAttachment || includeDocument) {
      // We need to include the document
      boolean isSupported = AttachmentManager.isSupportedType(uri);
      if (!isSupported) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
        return;
      }
      // A known size above 10,000,000 is rejected; a null size skips this check and the document
      // is attached anyway.
      if (uri.getSize() != null && uri.getSize() > 10_000_000L) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
        return;
      }

      // Get the URI as an attachment (this may be an image)
      AttachmentManager attachmentManager = new AttachmentManager(db, group, member);
      // This is the same engine instance that print later uses to unRedact the model's answer.
      attachmentManager.setRedactionEngine(redaction);
      try {
        parameters.put("document", attachmentManager.asDataURI(uri));
        LOGGER.debug("Document included as attachment: {}", uri.getDisplayTitle());
      } catch (Exception ex) {
        LOGGER.error("Unable to attach document to prompt", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
        return;
      }
      // Templates without their own "document" reference get a short label and the attachment
      // appended as user content, worded "image" when the MIME type starts with "image".
      if (!hasDocumentAttachment) {
        if (uri.getType().startsWith("image"))
          template.addUser(new TextTemplate("\nMy image is:\n"));
        else
          template.addUser(new TextTemplate("\nMy document is:\n"));
        template.addUser(new Attachment("document"));
      }
    }

    // Get the client for the provider
    IntelligenceProviderClient client = getClient(provider);
    // Only ANTHROPIC and BEDROCK have clients here; any other non-NONE provider ends as
    // UNAVAILABLE.
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for provider");
      return;
    }

    Response<MessageResponse> response;
    // Configuration problems map to UNAVAILABLE and are not logged. Other IntelligenceException
    // failures are logged and map to BAD_REQUEST, and both pass the exception message to the
    // caller.
    try {
      // Ask the model
      response = client.askModel(template, member, parameters);
    } catch (IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return;
    } catch (IntelligenceException ex) {
      LOGGER.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    }

    // Return the response
    if (response.getError() != null) {
      // An error object inside a completed response is passed on as BAD_REQUEST with the
      // provider's own message.
      res.setError(GeneratorStatus.BAD_REQUEST, response.getError().error().message());
      return;
    }

    MessageResponse message = response.get();
    assert message != null;
    UniversalPrinter out = res.getUniversalWriter();
    // print flushes the printer itself; this second flush runs after it returns.
    print(out, message, promptId, redaction);
    out.flush();
  }

  /**
   * A new client is built on each call, and null is returned for every provider except the two
   * matched here.
   */
  private @Nullable IntelligenceProviderClient getClient(IntelligenceProvider provider) {
    if (provider == IntelligenceProvider.ANTHROPIC) {
      return new AnthropicApiClient();
    }
    if (provider == IntelligenceProvider.BEDROCK) {
      return new BedrockApiClient();
    }
    return null;
  }

  private void print(OutputPrinter printer, MessageResponse message, String promptId, RedactionEngine engine) {
    // Only the text of the first content block is used, and that block is read as a
    // MessageContent.
    String answer  = ((MessageContent) message.getContent().get(0)).getText();

    answer = engine.unRedact(answer);

    // The "ai" object always has prompt, id, type, model and response, while usage is written only
    // when present. Each of psml, html and xml is added only if its conversion succeeds, so a
    // failed conversion leaves that field out.
    printer.startObject("ai");
    printer.field("prompt", promptId);
    printer.field("id", message.getId());
    printer.field("type", message.getType());
    printer.field("model", message.getModel());
    MessageUsage usage = message.getUsage();
    if (usage != null) {
      printer.startObject("usage");
      printer.field("input-tokens", usage.getInputTokens());
      printer.field("output-tokens", usage.getOutputTokens());
      printer.endObject();
    }
    printer.field("response", answer, OutputPrinter.FieldOption.XML_ELEMENT);

    // Try to transform content into PSML
    try {
      // The Markdown is parsed again, separately, for the HTML form, so a failure here does not
      // stop the HTML output.
      MarkdownParser parser = new MarkdownParser();
      PSMLElement psml = parser.parse(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (PSMLNode node : psml.getNodes()) {
        node.toXML(xml);
      }
      printer.field("psml", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as PSML from answer", ex);
    }

    // Also output an HTML version
    try {
      MarkdownParser parser = new MarkdownParser();
      HTMLElement html = parser.parseToHTML(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (HTMLNode node : html.getNodes()) {
        node.toXML(xml);
      }
      printer.field("html", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as HTML from answer", ex);
    }

    // If the answer seems to be XML
    if (answer.startsWith("<") && answer.endsWith(">") && isWellFormed("<wrapper>" + answer + "</wrapper>")) {
      // Wrapping the answer in one root element lets replies with several top-level elements pass
      // the check, such as "<p>a</p><p>b</p>".
      printer.field("xml", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    }

    printer.endObject();
    printer.flush();
  }

  /**
   * Checks if the content is well-formed.
   *
   * @param xml The XML source
   */
  static boolean isWellFormed(String xml) {
    // Any exception from the parser, including malformed markup, yields false rather than being
    // thrown.
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.parse(new InputSource(new StringReader(xml)));
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

}
