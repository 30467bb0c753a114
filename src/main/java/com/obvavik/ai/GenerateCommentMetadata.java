package com.obvavik.ai;

import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.ai.core.SimpleMetadataAI;
import com.obvavik.ai.prompt.PromptTemplate;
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates metadata for a comment. The action parameter determines the generated property.
 *
 * <p>The {@code title} action returns a suggested title for the comment.
 * The {@code labels} action returns a suggested list of labels from the group owner
 * label config and labels already used by comments in the group.
 *
 * @see SimpleMetadataAI
 */
@Requires(database=true, group=true, member=true, parameters="id")
@Output(types={OutputType.XML, OutputType.JSON})
public final class GenerateCommentMetadata implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateCommentMetadata.class);

  private static final PromptTemplate DEFAULT_TITLE_TEMPLATE = PromptTemplate
      .builder()
      .setSystem("""
          Generate concise metadata for ObvaVik comments.
          Return only the requested value, without quotes or explanation.
          """)
      .setUser("""
          Comment content:
          {{content}}

          Generate a short, specific title for this comment. Keep it under 80 characters.
          """)
      .setId("comment-title")
      .build();

  private static final PromptTemplate DEFAULT_LABELS_TEMPLATE = PromptTemplate
      .builder()
      .setSystem("""
          Select labels for ObvaVik comments.
          Use only labels from the supplied candidate list.
          Return a comma-separated list of label names, without quotes or explanation.
          Return an empty response if no supplied label applies.
          """)
      .setUser("""
          Candidate labels:
          {{labels}}

          Comment content:
          {{content}}

          Select the labels that best apply to this comment.
          """)
      .setId("comment-labels")
      .build();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Member member = req.getMember();
    Group group = req.getGroup();
    assert member != null && group != null;

    // A missing or unknown id falls back to NoCheck so that process can report the bad ID or
    // not-found comment itself.
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new ViewXLinkCheck(group, xl));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;

    // Validate parameters
    long xlinkid = req.getParameter(StandardParameters.id, -1L);
    // The default of -1 makes a missing id fail here.
    if (xlinkid <= 0) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid comment ID");
      return;
    }

    String actionValue = req.getParameter("action", "");
    if (actionValue.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing action parameter");
      return;
    }
    CommentAction action = CommentAction.forId(actionValue);
    if (action == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action parameter");
      return;
    }

    // Load comment XLink
    XLink xlink = DatabaseQuery.getXLinkById(db, xlinkid);
    // This check also covers a link that exists but is not a comment.
    if (!XLinks.isComment(xlink)) {
      res.setError(GeneratorStatus.NOT_FOUND, "Comment XLink not found");
      return;
    }

    String content = loadCommentContent(xlink);
    // An empty string means no title and no content data at all; a blank title alone adds nothing.
    if (content.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Comment has no text content");
      return;
    }
    // Content is cut to the configured maximum before any labels are added to the prompt.
    content = SimpleMetadataAI.limitContent(content, SimpleMetadataAI.getMaxContentLength(req));
    // Labels are only looked up for the labels action; the title prompt receives an empty list.
    List<String> labels = action == CommentAction.LABELS ? getCandidateLabels(db, group, xlink) : List.of();

    RedactionEngine redaction = RedactionEngine.getInstance(group);
    PromptTemplate template = getTemplate(action);
    Map<String, String> parameters = Map.of(
        "content", content,
        "labels", SimpleMetadataAI.formatLabelList(labels));
    AIResponse response = SimpleMetadataAI.chat(req, res, template, parameters, redaction, LOGGER);
    if (response == null) return;

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-metadata");
    out.field("xlinkid", xlinkid);
    // The output uses the lower-case action name, matching the accepted parameter values.
    out.field("action", action.name().toLowerCase());
    response.print(out, template.getId(), redaction);
    out.endObject();
    out.flush();
  }

  private static String loadCommentContent(XLink xlink) {
    StringBuilder out = new StringBuilder();
    String title = xlink.getContentTitle();
    if (title != null && !title.isBlank()) {
      out.append("Existing title: ").append(title).append("\n\n");
    }

    for (Content content : xlink.getContentsCol()) {
      String data = content.getData();
      if (data != null) {
        // The separator is only added before non-blank data after earlier text, so null data is
        // skipped and blank data adds no break.
        if (!data.isBlank() && !out.isEmpty()) out.append("\n\n");
        // Both branches append the data unchanged, so XML and other content types are currently
        // treated the same.
        if (content.getType() != null && (content.getType().endsWith("/xml") || content.getType().endsWith("+xml"))) {
          out.append(data);
        } else {
          out.append(data);
        }
      }
    }
    return out.toString();
  }

  private enum CommentAction {
    TITLE, LABELS;

    /**
     * Matching is exact on the lower-case name, so "Title" or "LABELS" are rejected.
     */
    private final String id = name().toLowerCase();

    /**
     * Finds the comment text action that matches the specified ID.
     *
     * @param id the action ID to match
     *
     * @return the matching action or {@code null} if no action matches
     */
    static @Nullable CommentAction forId(@Nullable String id) {
      if (id == null) return null;
      for (CommentAction action : values()) {
        if (action.id.equals(id)) return action;
      }
      return null;
    }
  }

  /**
   * Gets candidate labels for comment metadata generation.
   *
   * <p>The candidate list combines labels configured for comments in the group owner template with
   * labels that have been used by comments in the group. Labels used by comments are included even
   * if they are not configured.
   *
   * @param db    the database connection
   * @param group the group containing the comment
   * @param xlink the comment XLink
   *
   * @return the candidate labels for the generator prompt
   */
  private static List<String> getCandidateLabels(Database db, Group group, XLink xlink) {
    // The label configuration is keyed by the group owner.
    String template = group.getOwner();
    try {
      LabelConfig config = LabelConfigManager.getLabelConfig(template);
      List<LabelInfo> labelInfos = config.getLabelInfos(LabelType.COMMENT);
      if (labelInfos == null) labelInfos = List.of();
      LinkedHashMap<String, Integer> usageCounts = getUsageLabels(db, group);
      // Insertion order is kept: configured labels first, in configuration order, then labels
      // found only in use, in the order the index returned them.
      LinkedHashSet<String> labels = new LinkedHashSet<>(labelInfos.size() + usageCounts.size());
      for (LabelInfo info : labelInfos) {
        Integer count = usageCounts.get(info.name());
        labels.add(formatLabel(info.name(), info.description(), count));
      }
      for (Map.Entry<String, Integer> e : usageCounts.entrySet()) {
        // Used labels already listed in the configuration are skipped so each name appears once,
        // with its description and count together.
        if (labelInfos.stream().noneMatch(i -> i.name().equals(e.getKey()))) {
          labels.add(formatLabel(e.getKey(), null, e.getValue()));
        }
      }
      return List.copyOf(labels);
    } catch (Exception e) {
      // Any failure loading labels is rethrown unchecked, so the request fails instead of
      // prompting with a partial list.
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets frequently used comment labels in the group.
   *
   * @param db      the database connection
   * @param group   the group to search
   *
   * @return the labels with their usage counts
   */
  private static LinkedHashMap<String, Integer> getUsageLabels(Database db, Group group) {
    // At most 100 label values are returned from comments in the group, each with its usage count.
    return IndexMaster.getInstance().getFieldValues(db, group, "pslabel", "pstype", "comment", 100);
  }

  /**
   * Formats a candidate label with available metadata.
   */
  private static String formatLabel(String name, @Nullable String description, @Nullable Integer count) {
    // For example ("urgent", "needs action", 4) gives "urgent (description: needs action, used 4
    // times)".
    if (description != null && count != null) {
      return name + " (description: " + description + ", used " + count + " times)";
    } else if (description != null) {
      return name + " (description: " + description + ")";
    } else if (count != null) {
      return name + " (used " + count + " times)";
    }
    return name;
  }

  /**
   * Gets the prompt template for a comment text action.
   */
  private static PromptTemplate getTemplate(CommentAction action) {
    return switch (action) {
      case TITLE  -> DEFAULT_TITLE_TEMPLATE;
      case LABELS -> DEFAULT_LABELS_TEMPLATE;
    };
  }

}
