/*
 * Generates an AI-written title, description or label list for a single document or image, chosen
 * by the "action" request parameter. process checks the action, then takes one of two paths. For
 * images it checks that the selected model has vision capability and loads the image data. For
 * other documents it loads the Markdown, rejecting unsupported, unloadable or blank content, and
 * trims it to a length limit. Candidate labels are gathered only for the labels action, one of six
 * prompt templates is picked by action and image flag, and SimpleMetadataAI.chat runs the prompt.
 * A single group redaction engine is handed to the attachment manager, the chat call and the
 * printing of the reply.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ModelCapability;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.AttachmentManager;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.ai.core.SimpleMetadataAI;
import com.obvavik.ai.prompt.DataContent;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database=true, group=true, member=true, uri=true, parameters={ "action" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GenerateDocumentMetadata implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateDocumentMetadata.class);

  // Matched exactly against the URI media type; any other type, including other image formats,
  // takes the Markdown path in process.
  private static final Set<String> IMAGE_TYPES = Set.of("image/png", "image/jpeg", "image/gif", "image/webp");

  // Placeholders in double braces are filled from the parameters map built in process: filename,
  // content and labels.
  private static final PromptTemplate DEFAULT_TITLE_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Generate concise metadata for ObvaVik documents.
          Return only the requested value, without quotes or explanation.
          """)
      .setUser("""
          Filename: {{filename}}

          Document content in Markdown:
          {{content}}

          Generate a short, specific title for this document. Keep it under 80 characters.
          """)
      .setId("document-title").build();

  private static final PromptTemplate DEFAULT_DESCRIPTION_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Generate concise metadata for ObvaVik documents.
          Return only the requested value, without quotes or explanation.
          """)
      .setUser("""
          Filename: {{filename}}

          Document content in Markdown:
          {{content}}

          Generate a one-paragraph description of this document. Keep it under 280 characters.
          """)
      .setId("document-description").build();

  // The labels placeholder receives the candidate list built by getCandidateLabels and formatted
  // by SimpleMetadataAI.formatLabelList.
  private static final PromptTemplate DEFAULT_LABELS_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Select labels for ObvaVik documents.
          Use only labels from the supplied candidate list.
          Return a comma-separated list of label names, without quotes or explanation.
          Return an empty response if no supplied label applies.
          """)
      .setUser("""
          Candidate labels:
          {{labels}}

          Filename: {{filename}}

          Document content in Markdown:
          {{content}}

          Select the labels that best apply to this document.
          """)
      .setId("document-labels").build();

  // The image templates have no content placeholder because the image itself is passed to the chat
  // call as DataContent. They reuse the document template ids, so the id passed to the printer is
  // the same for images and documents.
  private static final PromptTemplate DEFAULT_IMAGE_TITLE_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Generate concise metadata for images.
          Return only the requested value, without quotes or explanation.
          """)
      .setUser("""
          Filename: {{filename}}

          Analyze this image and generate a short, specific title for it. Keep it under 80 characters.
          """)
      .setId("document-title").build();

  private static final PromptTemplate DEFAULT_IMAGE_DESCRIPTION_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Generate concise metadata for images.
          Return only the requested value, without quotes or explanation.
          """)
      .setUser("""
          Filename: {{filename}}

          Analyze this image and generate a one-paragraph description of it. Keep it under 280 characters.
          """)
      .setId("document-description").build();

  private static final PromptTemplate DEFAULT_IMAGE_LABELS_TEMPLATE = PromptTemplate.builder()
      .setSystem("""
          Select labels for images.
          Use only labels from the supplied candidate list.
          Return a comma-separated list of label names, without quotes or explanation.
          Return an empty response if no supplied label applies.
          """)
      .setUser("""
          Candidate labels:
          {{labels}}

          Filename: {{filename}}

          Analyze this image and select the labels that best apply to it.
          """)
      .setId("document-labels").build();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Member member = req.getMember();
    Group group = req.getGroup();
    // These asserts run only when assertions are enabled; the @Requires annotation on the class
    // declares all three values as required.
    assert uri != null && member != null && group != null;
    // Access needs both the member check and the URI view check, with the URI check nested inside
    // the member check.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    Group group = req.getGroup();
    assert uri != null && member != null && group != null;

    // The empty default makes an absent parameter and an empty one give the same error. Matching
    // in forId is case-sensitive, so "Title" is rejected as invalid.
    String actionValue = req.getParameter("action", "");
    if (actionValue.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing action parameter");
      return;
    }
    DocumentAction action = DocumentAction.forId(actionValue);
    if (action == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action parameter");
      return;
    }

    // This one engine is reused for loading attachments, for the chat call and for printing the
    // response.
    RedactionEngine redaction = RedactionEngine.getInstance(group);
    AttachmentManager manager = new AttachmentManager(db, group, member);
    manager.setRedactionEngine(redaction);
    boolean isImage = IMAGE_TYPES.contains(uri.getType());
    String filename = uri.getDisplayTitle();
    String markdown = "";
    DataContent imageData = null;
    if (isImage) {
      AIConfig config = AIConfig.getInstance();
      // The model parameter falls back to the configured default small model. Vision capability is
      // checked only on this image path.
      String model = req.getParameter(StandardParameters.model, config.getModelsConfig().defaultSmallModel());
      ModelConfig modelConfig = config.getModelsConfig().getModel(model);
      // getModel returns null for an unknown model name, which is reported with the same error as
      // a model lacking vision.
      if (modelConfig == null || !modelConfig.hasCapability(ModelCapability.VISION)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The selected model does not support image analysis");
        return;
      }
      try {
        imageData = manager.loadImageContent(uri);
      } catch (URIException ex) {
        LOGGER.error("Unable to load image content", ex);
        res.setError(GeneratorStatus.BAD_REQUEST, "Unable to load image content");
        return;
      }
    } else {
      // Get markdown content of document
      try {
        markdown = manager.asMarkdown(uri);
      } catch (IllegalArgumentException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
        return;
      } catch (URIException ex) {
        LOGGER.error("Unable to load document content", ex);
        res.setError(GeneratorStatus.BAD_REQUEST, "Unable to load document content");
        return;
      }
      // Empty markdown
      if (markdown.isBlank()) {
        // Whitespace-only content counts as empty, so no chat call is made for it.
        res.setError(GeneratorStatus.BAD_REQUEST, "Document has no text content");
        return;
      }

      // Trimming happens after the blank check, so the check sees the full content; the limit
      // comes from the request.
      markdown = SimpleMetadataAI.limitContent(markdown, SimpleMetadataAI.getMaxContentLength(req));
    }

    // Candidate labels
    List<String> labels = action == DocumentAction.LABELS ? getCandidateLabels(db, group, uri) : List.of();

    PromptTemplate template = getTemplate(action, isImage);
    // All three keys are always supplied. For images, content is the empty string, since the image
    // templates have no content placeholder.
    Map<String, String> parameters = Map.of(
        "content", markdown,
        "filename", filename,
        "labels", SimpleMetadataAI.formatLabelList(labels)
    );

    AIResponse response = SimpleMetadataAI.chat(req, res, template, parameters, imageData, redaction, LOGGER);
    // A null response ends processing without this method writing anything to the response.
    if (response == null) {
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("document-metadata");
    out.field("uriid", uri.getId().longValue());
    out.field("action", action.name().toLowerCase());
    // The template id, such as document-title, is passed to the printer together with the
    // redaction engine.
    response.print(out, template.getId(), redaction);
    out.endObject();
    out.flush();
  }

  // Defined DOCUMENT labels come first, in definition order, then labels seen in the index but not
  // defined, in index order. For example, a defined "urgent" with description "Needs action" and
  // usage counts urgent=3 and draft=2 gives "urgent (description: Needs action, used 3 times)"
  // then "draft (used 2 times)". Any exception is rethrown unchecked.
  private static List<String> getCandidateLabels(Database db, Group group, URI uri) {
    // The group owner is used as the name for the label configuration lookup.
    String template = group.getOwner();
    try {
      LabelConfig config = LabelConfigManager.getLabelConfig(template);
      if (URIRule.isPSML(uri)) {
        String documenttype = URIRule.getStyleConfig(uri);
        if (documenttype != null) {
          // For PSML documents with a style config, a document-type-specific labeling config
          // replaces the default when one is found.
          LabelConfig modified = PSMLFiles.findLabelingConfig(template, documenttype, config);
          if (modified != null) {
            config = modified;
          }
        }
      }
      List<LabelInfo> labelInfos = config.getLabelInfos(LabelType.DOCUMENT);
      if (labelInfos == null) {
        labelInfos = List.of();
      }

      LinkedHashMap<String, Integer> usageCounts = getUsageLabels(db, group);
      // The LinkedHashSet keeps insertion order and drops identical formatted strings.
      LinkedHashSet<String> labels = new LinkedHashSet<>(labelInfos.size() + usageCounts.size());

      // Document defined labels, with usage counts if available
      for (LabelInfo info : labelInfos) {
        Integer count = usageCounts.get(info.name());
        labels.add(formatLabel(info.name(), info.description(), count));
      }

      // Usage labels not defined in the label definitions for this title
      for (Map.Entry<String, Integer> e : usageCounts.entrySet()) {
        // Each usage entry is compared by name against every defined label, so defined labels are
        // never listed twice.
        if (labelInfos.stream().noneMatch(i -> i.name().equals(e.getKey()))) {
          labels.add(formatLabel(e.getKey(), null, e.getValue()));
        }
      }

      return List.copyOf(labels);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static LinkedHashMap<String, Integer> getUsageLabels(Database db, Group group) {
    // Reads values of the pslabel index field for the group, filtered on pstype "document"; the
    // map order sets the order of undefined labels.
    return IndexMaster.getInstance().getFieldValues(db, group, "pslabel", "pstype", "document", 100);
  }

  // Builds one of four shapes depending on which optional parts are present; for example, a name
  // "draft" with no description and a count of 2 gives "draft (used 2 times)".
  private static String formatLabel(String name, @Nullable String description, @Nullable Integer count) {
    if (description != null && count != null) {
      return name + " (description: " + description + ", used " + count + " times)";
    } else if (description != null) {
      return name + " (description: " + description + ")";
    } else if (count != null) {
      return name + " (used " + count + " times)";
    }
    return name;
  }

  // The switch is exhaustive over the enum with no default, so a new DocumentAction constant needs
  // a case here to compile.
  private static PromptTemplate getTemplate(DocumentAction action, boolean isImage) {
    return switch (action) {
      case TITLE -> isImage ? DEFAULT_IMAGE_TITLE_TEMPLATE : DEFAULT_TITLE_TEMPLATE;
      case DESCRIPTION -> isImage ? DEFAULT_IMAGE_DESCRIPTION_TEMPLATE : DEFAULT_DESCRIPTION_TEMPLATE;
      case LABELS -> isImage ? DEFAULT_IMAGE_LABELS_TEMPLATE : DEFAULT_LABELS_TEMPLATE;
    };
  }

  private enum DocumentAction {
    TITLE,
    DESCRIPTION,
    LABELS;

    /**
     * The lowercase name is the value clients send, for example "description".
     */
    private final String id = name().toLowerCase();

    /**
     * Returns null for a null value or one that matches no id exactly.
     */
    static @Nullable DocumentAction forId(@Nullable String value) {
      if (value == null) {
        return null;
      }
      for (DocumentAction action : values()) {
        if (action.id.equals(value)) {
          return action;
        }
      }
      return null;
    }

  }

}
