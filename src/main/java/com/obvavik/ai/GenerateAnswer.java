/*
 * Sends a filled prompt template to the configured model provider and prints the answer in several
 * forms. process reads "parameter." values, resolves the template for the edit group and, when
 * needed, attaches the current document as a data URI. It then picks a client from the global
 * provider, calls askModel and maps each kind of failure to a response status. One redaction
 * engine per request serves both the attachment step and print, where it restores redacted values
 * in the answer. print writes metadata, token usage and the raw answer, then adds PSML, HTML and,
 * when the answer looks like XML, an XML field.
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

import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.MessageUsage;
import com.obvavik.ai.client.bedrock.model.Response;
import com.obvavik.ai.prompt.Attachment;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.ai.prompt.TextTemplate;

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

/**
 * Use the configured AI provider to generate an answer based on a prompt and the content of a document.
 *
 */
@Requires(uri=true, group=true, member=true, parameters="prompt")
public final class GenerateAnswer implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateAnswer.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Check if AI is supported
    IntelligenceProvider provider = IntelligenceProvider.getGlobal();
    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }
    // Get the prompt ID
    String promptId = req.getParameter("prompt");
    // Read the prompt parameters
    Map<String, String> parameters = new HashMap<>();
    // Each "parameter.x" request value is stored under "x": the 10-character prefix is cut with
    // substring(10), and absent values default to an empty string.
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
    // A prompt ID with no template for this URI and edit group ends the request with BAD_REQUEST.
    PromptTemplate template = Prompts.getPromptTemplate(promptId, uri, group);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt ID");
      return;
    }
    // Prepare to redact the attached document if applicable
    RedactionEngine redaction = RedactionEngine.getInstance(group);
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    boolean includeDocument = req.getParameter("include-document", false);
    if (hasDocumentAttachment || includeDocument) {
      boolean isSupported = AttachmentManager.isSupportedType(uri);
      if (!isSupported) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
        return;
      }
      // Documents of unknown size are not limited, while a size above 10,000,000 fails before any
      // conversion is attempted.
      if (uri.getSize() != null && uri.getSize() > 10_000_000) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
        return;
      }

      // Attach current document if applicable
      AttachmentManager attachmentManager = new AttachmentManager(db, group, member);
      // The engine is set before asDataURI so that it applies while the data URI is built. Any
      // exception during the build ends the request with SERVER_ERROR.
      attachmentManager.setRedactionEngine(redaction);
      try {
        parameters.put("document", attachmentManager.asDataURI(uri));
        LOGGER.debug("Document included as attachment: {}", uri.getDisplayTitle());
      } catch (Exception ex) {
        LOGGER.error("Unable to attach document to prompt", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
        return;
      }

      // Add document attachment to prompt if not in template
      if (!hasDocumentAttachment) {
        // Each builder call produces a new template from the previous one. The label is appended
        // first and the attachment second, so the model sees "My image is:" or "My document is:"
        // followed by the document.
        if (uri.getType().startsWith("image")) {
          template = PromptTemplate.builder(template).addUser(new TextTemplate("\nMy image is:\n")).build();
        } else {
          template = PromptTemplate.builder(template).addUser(new TextTemplate("\nMy document is:\n")).build();
        }
        template = PromptTemplate.builder(template).addUser(new Attachment("document")).build();
      }
    }
    // Create client
    IntelligenceProviderClient client = getClient(provider);
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for provider");
      return;
    }
    Response<MessageResponse> response;
    // Invoke API
    try {
      // Configuration problems are reported as UNAVAILABLE with the exception message, while other
      // provider failures are logged and reported as BAD_REQUEST.
      response = client.askModel(template, member, parameters);
    } catch (IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return;
    } catch (IntelligenceException ex) {
      LOGGER.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    }
    // Check error
    if (response.getError() != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, response.getError().error().message());
      return;
    }
    // Check response
    MessageResponse message = response.get();
    assert message != null;
    // Print the answer
    UniversalPrinter out = res.getUniversalWriter();
    print(out, message, promptId, redaction);
    out.flush();
  }

  /**
   * Returns a new client on each call. NONE is already rejected in process, and any other
   * unmatched provider yields null.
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
    // Only the text of the first content block is used, and redacted values are restored before
    // the answer is printed or parsed.
    String answer = message.getContent().get(0).getText();
    answer = engine.unRedact(answer);
    printer.startObject("ai");
    printer.field("prompt", promptId);
    printer.field("id", message.getId());
    printer.field("type", message.getType());
    printer.field("model", message.getModel());
    MessageUsage usage = message.getUsage();
    // Usage is optional: when it is absent, the usage object is left out rather than printed with
    // empty counts.
    if (usage != null) {
      printer.startObject("usage");
      printer.field("input-tokens", usage.getInputTokens());
      printer.field("output-tokens", usage.getOutputTokens());
      printer.endObject();
    }
    printer.field("response", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    // Print ready-to-use PSML version
    try {
      // The Markdown answer is parsed into a PSML element whose child nodes are serialized into
      // one string without namespace handling. A parse failure is only logged, so the response
      // still carries the other fields.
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
    // Print ready-to-use HTML version
    try {
      // A fresh parser produces the HTML form the same way, and a failure here is likewise logged
      // and skipped.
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
    // Also try parsing as XML if it appears to contain some
    if (answer.startsWith("<") && answer.endsWith(">")) {
      if (isWellFormed("<wrapper>" + answer + "</wrapper>"))
        printer.field("xml", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    printer.endObject();
    printer.flush();
  }

  /**
   * Returns true only when the reader finishes parsing without throwing; any exception, including
   * a syntax error, counts as not well-formed.
   */
  static boolean isWellFormed(String xml) {
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.parse(new InputSource(new StringReader(xml)));
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
}
