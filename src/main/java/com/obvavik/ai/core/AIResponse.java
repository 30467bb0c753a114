/*
 * Holds either a successful ChatResponse with HTTP code 200 or an exception with a status code;
 * each constructor sets exactly one of the two. generate calls the chat model and maps its
 * exceptions to codes. print writes an "ai-response" object with the prompt id, optional
 * conversation data, then the response details or the error. A successful answer is unredacted and
 * emitted as raw text, then as PSML and HTML, and as XML when it parses as well-formed.
 */
package com.obvavik.ai.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.chat.ConversationContext;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.util.XMLHelpers;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.InvalidRequestException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result of a generation request.
 */
public final class AIResponse {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIResponse.class);

  /**
   * 200 on success; for failures it is the HTTP status, 400 for an invalid request, or -1 when no
   * status is known.
   */
  private final int httpCode;
  private final @Nullable Exception error;
  private final @Nullable ChatResponse response;

  public AIResponse(ChatResponse response) {
    this.httpCode = 200;
    this.response = Objects.requireNonNull(response);
    this.error = null;
  }

  public AIResponse(int httpCode, Exception error) {
    this.httpCode = httpCode;
    this.response = null;
    this.error = Objects.requireNonNull(error);
  }

  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * HttpException and InvalidRequestException are caught before the broader LangChain4jException,
   * which gets -1. Exceptions outside these types are not caught and reach the caller.
   */
  public static AIResponse generate(ChatModel model, List<ChatMessage> messages) {
    try {
      ChatResponse response = model.chat(messages);
      return new AIResponse(response);
    } catch (HttpException ex) {
      return new AIResponse(ex.statusCode(), ex);
    } catch (InvalidRequestException ex) {
      return new AIResponse(400, ex);
    } catch (LangChain4jException ex) {
      return new AIResponse(-1, ex);
    }
  }

  public @Nullable Exception getError() {
    return this.error;
  }

  public @Nullable ChatResponse getResponse() {
    return this.response;
  }

  /**
   * Null for an error response, and also null when the message carries no text.
   */
  public @Nullable String getAssistantText() {
    if (this.response == null) return null;
    return this.response.aiMessage().text();
  }

  /**
   * These overloads default to RedactionEngine.NOP, with no conversation and no answer override.
   */
  public void print(OutputPrinter printer, String promptId) {
    print(printer, promptId, RedactionEngine.NOP, null);
  }

  public void print(OutputPrinter printer, String promptId, RedactionEngine engine) {
    print(printer, promptId, engine, null);
  }

  public void print(OutputPrinter printer, String promptId, RedactionEngine engine,
      @Nullable ConversationContext conversation) {
    print(printer, promptId, engine, conversation, null);
  }

  public void print(OutputPrinter printer, String promptId, RedactionEngine engine,
      @Nullable ConversationContext conversation, @Nullable String answerOverride) {
    printer.startObject("ai-response");
    printer.field("prompt", promptId);
    if (conversation != null) {
      printer.field("conversation-id", conversation.id());
      printer.field("conversation-exchanges", conversation.exchanges());
    }
    if (this.response != null) {
      printResponse(printer, this.response, engine, answerOverride);
    } else if (this.error != null) {
      printError(printer, this.error);
    }
    printer.endObject();
  }

  private void printError(OutputPrinter printer, Exception error) {
    // A message starting with "{" is parsed as a JSON error body of the form
    // {"error":{"message","type","param","code"}}, and each non-null subfield is printed. Without
    // an "error" key, the whole message is printed instead.
    String errorMessage = error.getMessage(); // May be null
    printer.startObject("error");
    if (errorMessage != null && errorMessage.startsWith("{")) {
      // Parse OpenAI error
      try {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(errorMessage);
        JsonNode errorNode = root.get("error");
        if (errorNode != null) {
          JsonNode message = errorNode.get("message");
          if (message != null && !message.isNull())
            printer.field("message", message.asText());
          JsonNode type = errorNode.get("type");
          if (type != null && !type.isNull())
            printer.field("type", type.asText());
          JsonNode param = errorNode.get("param");
          if (param != null && !param.isNull())
            printer.field("param", param.asText());
          JsonNode code = errorNode.get("code");
          if (code != null && !code.isNull())
            printer.field("code", code.asText());
        } else {
          // No 'error' key in the JSON, print the entire message
          printer.field("message", errorMessage);
        }

      } catch (Exception ex) {
        // If the message is not valid JSON, log a warning and print the entire message
        LOGGER.warn("Unable to parse JSON error message", ex);
        // On a parse failure the raw message goes under the field name "error" rather than
        // "message".
        printer.field("error", errorMessage);
      }
    } else {
      // Just print the message
      printer.field("message", error.getMessage());
    }
    printer.endObject();
  }

  private void printResponse(OutputPrinter printer, ChatResponse response, RedactionEngine engine,
      @Nullable String answerOverride) {
    // answerOverride replaces the model text, and unredaction applies to either source. Missing
    // text becomes an empty string, so the parsing below always has input.
    String answer = answerOverride != null ? answerOverride : response.aiMessage().text();
    if (answer != null) {
      answer = engine.unRedact(answer);
    } else {
      answer = "";
    }
    printer.field("id", response.id());
    printer.field("model", response.modelName());
    FinishReason reason = response.finishReason();
    if (reason != null)
      printer.field("finish-reason", reason.toString());
    TokenUsage usage = response.tokenUsage();
    if (usage != null) {
      printer.startObject("usage");
      if (usage.inputTokenCount() != null)
        printer.field("input-tokens", usage.inputTokenCount().intValue());
      if (usage.outputTokenCount() != null)
        printer.field("output-tokens", usage.outputTokenCount().intValue());
      printer.endObject();
    }
    printer.startObject("attributes");
    for (Map.Entry<String, Object> attribute : response.aiMessage().attributes().entrySet()) {
      // Replaces each run of non-word characters with a hyphen, so "finish reason.detail" becomes
      // "finish-reason-detail".
      String name = attribute.getKey().replaceAll("\\W+", "-");
      printer.field(name, attribute.getValue().toString());
    }
    printer.endObject();
    // The raw answer is always written. The PSML and HTML renderings that follow are each skipped
    // independently if they fail.
    printer.field("response", answer, OutputPrinter.FieldOption.XML_ELEMENT);

    // Parse answer as PSML
    try {
      MarkdownParser parser = new MarkdownParser();
      // Only the children of the parsed root are written, so the field holds a sequence of nodes
      // without the parser's wrapper element.
      PSMLElement psml = parser.parse(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (PSMLNode node : psml.getNodes()) {
        node.toXML(xml);
      }
      printer.field("psml", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      // If the answer cannot be converted to PSML, log an error and skip it
      LOGGER.error("Unable to parse markdown as PSML from answer", ex);
    }

    // Parse answer as HTML
    try {
      MarkdownParser parser = new MarkdownParser();
      HTMLElement html = parser.parseToHTML(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (HTMLNode node : html.getNodes()) {
        node.toXML(xml);
      }
      printer.field("html", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      // If the answer cannot be converted to HTML, log an error and skip it
      LOGGER.error("Unable to parse markdown as HTML from answer", ex);
    }

    // If the answer starts with < and ends with >, then assume it is XML
    if (answer.startsWith("<") && answer.endsWith(">")) {
      // The wrapper gives a single root, because an answer such as "<a/><b/>" has two top-level
      // elements and is not well-formed alone.
      if (XMLHelpers.isWellFormed("<wrapper>" + answer + "</wrapper>")) {
        printer.field("xml", answer, OutputPrinter.FieldOption.XML_ELEMENT);
      }
    }
  }

}
