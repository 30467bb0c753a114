package com.obvavik.ai.prompt;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A template for building prompts to send to Large Language Models.
 *
 * <p>This definition consists of systems prompt and a list of user prompt.
 *
 * <p>This is immutable
 *
 */
public final class PromptTemplate implements PromptBase, UniversallyPrintable {

  /**
   * An ID for this prompt.
   */
  private final String id;

  /**
   * A prompt type.
   */
  private final String type;

  /**
   * A prompt title.
   */
  private final @Nullable String title;

  /**
   * Temperature to use when sending to the LLM
   */
  private final double temperature;

  /**
   * Max tokens for all user prompt (as defined by the LLM)
   */
  private final int maxTokens;

  /**
   * The AI model to use for this prompt
   */
  private final @Nullable String model;

  /**
   * Retrieval settings: the default mode, the modes a caller may switch to, and limits on
   * retrieved chunks and documents.
   */
  private final RetrievalMode retrieval;
  private final Set<RetrievalMode> retrievalOptions;
  private final int maxChunks;
  private final int maxDocs;

  /**
   * A system template for this prompt.
   */
  private final TextTemplate system;

  /**
   * The user templates for this prompt.
   */
  private final List<ContentTemplate> user;

  private PromptTemplate(Builder builder) {
    this.id = builder.id;
    this.type = builder.type;
    this.title = builder.title;
    this.temperature = builder.temperature;
    this.maxTokens = builder.maxTokens;
    this.model = builder.model;
    this.retrieval = builder.retrieval;
    // Copied so later changes to the builder's EnumSet cannot reach this instance; the copy is
    // unmodifiable.
    this.retrievalOptions = Set.copyOf(builder.retrievalOptions);
    this.maxChunks = builder.maxChunks;
    this.maxDocs = builder.maxDocs;
    this.system = builder.system;
    // Unmodifiable copy, so getUser() can hand out the list without exposing internal state.
    this.user = List.copyOf(builder.user);
  }

  /**
   * A builder for a prompt template including steps to augment the prompt
   * with additional information (for instance from a RAG or a MAP process)
   *
   * @return a builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder for a prompt template including steps to augment the prompt
   * with additional information (for instance from a RAG or a MAP process)
   *
   * @param template The prompt template
   *
   * @return a builder
   */
  public static Builder builder(PromptTemplate template) {
    return new Builder(template);
  }

  /**
   * Returns a pe-defined prompt template with the specified user content.
   *
   * <p>
   * The resulting prompt template has an empty system prompt and the specified user content.
   * <p/>
   *
   * @param user The user content for the prompt template.
   * @return A pre-defined prompt template with the given user content.
   */
  public static PromptTemplate of(String user) {
    // An empty user string gives no user templates at all rather than one empty text template.
    return of("", user.isEmpty() ? List.of() : List.of(new TextTemplate(user)));
  }

  /**
   * Returns a pre-defined prompt template with the given system and user content.
   *
   * <p>
   * The resulting prompt template has the specified system content and a user content consisting of the specified user
   * text.
   * <p/>
   *
   * @param system The system content for the prompt template.
   * @param user   The user content for the prompt template.
   * @return A pre-defined prompt template with the given system and user content.
   */
  public static PromptTemplate of(String system, String user) {
    return of(system, user.isEmpty() ? List.of() : List.of(new TextTemplate(user)));
  }

  /**
   * Returns a pre-defined prompt template with the given system and user content.
   *
   * <p>
   * The resulting prompt template has the specified system content and a user content list.
   * <p/>
   *
   * @param system The system content for the prompt template.
   * @param user   The user content list for the prompt template.
   * @return A pre-defined prompt template with the given system and user content.
   */
  public static PromptTemplate of(String system, ContentTemplate... user) {
    return of(system, List.of(user));
  }

  /**
   * Returns a pre-defined prompt template with the given system and user content.
   *
   * <p>
   * The resulting prompt template has the specified system content and a user content list.
   * </p>
   *
   * @param system The system content for the prompt template.
   * @param user   The user content list for the prompt template.
   * @return A pre-defined prompt template with the given system and user content.
   */
  public static PromptTemplate of(String system, List<ContentTemplate> user) {
    // Every setting except system and user keeps the builder defaults, including a freshly
    // generated id.
    return new PromptTemplate(new PromptTemplate.Builder().setSystem(system).setUser(user));
  }

  /**
   * @return The id of this prompt for reuse.
   */
  @Override
  public String getId() {
    return this.id;
  }

  /**
   * @return The maximum number of tokens that can be returned by the model.
   */
  @Override
  public int getMaxTokens() {
    return this.maxTokens;
  }

  /**
   * @return The AI model to use for this prompt.
   */
  @Override
  public @Nullable String getModel() {
    return this.model;
  }

  /**
   * @return The temperature to use when querying the model. (between 0.0 and 1.0)
   */
  @Override
  public double getTemperature() {
    return this.temperature;
  }

  /**
   * @return A title for this prompt or <code>null</code> if not set.
   */
  @Override
  public @Nullable String getTitle() {
    return this.title;
  }

  /**
   * @return The type of this prompt.
   */
  @Override
  public String getType() {
    return this.type;
  }

  /**
   * Default retrieval mode; never null because the builder rejects null.
   */
  @Override
  public RetrievalMode getRetrieval() {
    return this.retrieval;
  }

  /**
   * Unmodifiable set of the retrieval modes that may be used; may be empty.
   */
  @Override
  public Set<RetrievalMode> getRetrievalOptions() {
    return this.retrievalOptions;
  }

  /**
   * Non-positive values are treated as unset when printed or serialised.
   */
  @Override
  public int getMaxChunks() {
    return this.maxChunks;
  }

  /**
   * Non-positive values are treated as unset when printed or serialised.
   */
  @Override
  public int getMaxDocs() {
    return this.maxDocs;
  }

  /**
   * @return The system template.
   */
  public TextTemplate getSystem() {
    return this.system;
  }

  /**
   * @return The user template.
   */
  public List<ContentTemplate> getUser() {
    return this.user;
  }

  /**
   * From the content of the system template required, constructs the complete system prompt using the {@link Map} of
   * variables.
   *
   * @param variables Variables to insert in the system prompt.
   * @return the system prompt text, optionally with variables replaced with actual content if provided.
   */
  public String toSystemPrompt(Map<String, String> variables) {
    return this.system.toPrompt(variables);
  }

  /**
   * From the content of the user content template, constructs the individual user prompts using the {@link Map} of
   * arguments.
   *
   * @param parameters a map of parameters
   *
   * @return the user prompts text, optionally with variables replaced with actual content if provided.
   */
  public List<Content> toUserPrompt(Map<String, String> parameters) {
    // Each template may expand to several contents; they are gathered in order before adjacent
    // text is merged.
    List<Content> contents = new ArrayList<>();
    for (ContentTemplate contentSpec : this.user) {
      contents.addAll(contentSpec.getContents(parameters));
    }
    return normalize(contents);
  }

  /**
   * Creates a prompt from this template using the provided parameters.
   *
   * @param parameters The parameters to use when creating the prompt
   * @return a new prompt.
   */
  public Prompt toPrompt(Map<String, String> parameters) {
    return Prompt.builder(this)
        .setSystem(toSystemPrompt(parameters))
        .setUser(toUserPrompt(parameters))
        .build();
  }

  /**
   * Checks if the retrieval is allowed
   *
   * @param retrieval the type of retrieval
   *
   * @return <code>true</code> if that retrieval is allowed
   */
  public boolean hasRetrievalOption(RetrievalMode retrieval) {
    return this.retrievalOptions.contains(retrieval);
  }

  /**
   * Lists all the attachment references defined in this prompt.
   *
   * <p>
   * This allows callers to know in advance what files will be
   * required to generate the prompt at runtime.
   * </p>
   *
   * @return the list of attachment references.
   */
  public List<String> listAttachmentRefs() {
    return attachmentRefs(this.user);
  }

  /**
   * Lists all the property names used for dynamic substitution in user and system prompts.
   *
   * <p>
   * Useful to know in advance what are the parameters required
   * when calling the template to generate the prompt.
   * </p>
   *
   * @return the list of placeholders (without the ${})
   */
  public List<String> listPlaceholders() {
    // Duplicates are kept, so a placeholder used in several templates appears once per use, system
    // placeholders first.
    List<String> placeholders = new ArrayList<>(this.system.placeholders());
    for (ContentTemplate t : this.user)
      placeholders.addAll(t.placeholders());
    return placeholders;
  }

  /**
   * Normalize and coalesce consecutive text contents where possible
   *
   * @param contents The list of contents to normalise
   * @return the new list.
   */
  public static List<Content> normalize(List<Content> contents) {
    // Text contents are merged with no separator, so "a" then "b" become "ab"; non-text contents
    // keep their position and break a run. An empty input gives an empty list.
    List<Content> normalized = new ArrayList<>();
    StringBuilder coalesce = new StringBuilder();
    for (Content content : contents) {
      if (content.isText()) {
        coalesce.append(content.getText());
        continue;
      }
      // Flush the pending text before the non-text content so the original order is preserved.
      if (!coalesce.isEmpty()) {
        normalized.add(new TextContent(coalesce.toString()));
        coalesce.setLength(0);
      }
      normalized.add(content);
    }
    // Text at the end of the list has no following non-text content to trigger the flush.
    if (!coalesce.isEmpty()) {
      normalized.add(new TextContent(coalesce.toString()));
    }
    return normalized;
  }

  /**
   * Only Attachment instances carry a ref; text templates are skipped.
   */
  private static List<String> attachmentRefs(List<ContentTemplate> user) {
    return user.stream()
        .filter(Attachment.class::isInstance)
        .map(it -> ((Attachment)it).ref())
        .collect(Collectors.toList());
  }

  /**
   * The retrieval object is written only when some setting differs from the defaults this check
   * assumes (mode NONE, all options, no limits); serialisation in XmlFormat applies the same rule.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("prompt-template");

    out.field("id", this.id);
    out.field("type", this.type);
    out.optionalField("title", this.title);

    out.field("max-tokens", this.maxTokens);
    out.field("temperature", this.temperature);
    // The builder defaults maxChunks to 100 and maxDocs to 5, so templates from the builder
    // normally print this object.
    if (this.retrieval != RetrievalMode.NONE || !RetrievalMode.ALL.equals(this.retrievalOptions) || maxChunks > 0 || maxDocs > 0) {
      out.startObject("retrieval");
      out.field("default", this.retrieval.value());
      if (!RetrievalMode.ALL.equals(this.retrievalOptions))
        out.field("options", this.retrievalOptions.stream().map(RetrievalMode::value).collect(Collectors.joining(",")));
      if (maxChunks > 0)
        out.field("max-chunks", maxChunks);
      if (maxDocs > 0)
        out.field("max-docs", maxDocs);
      out.endObject();
    }
    out.field("system", this.system.template(), OutputPrinter.FieldOption.XML_ELEMENT);

    out.startCollection("placeholders");
    listPlaceholders().forEach(p -> {
      out.startObject("placeholder");
      out.field("name", p);
      out.endObject();
    });
    out.endCollection();

    out.startCollection("user");
    for (ContentTemplate spec : this.user) {
      // Any template that is not a TextTemplate is assumed to be an Attachment; another
      // implementation would fail the cast.
      if (spec instanceof TextTemplate t) {
        out.startObject("template");
        out.field("text", t.template(), OutputPrinter.FieldOption.XML_TEXT);
        out.endObject();
      } else {
        out.startObject("attachment");
        out.field("ref", ((Attachment)spec).ref());
        out.endObject();
      }
    }
    out.endCollection();

    out.endObject();
  }

  /**
   * A builder to create a complex PromptTemplate
   *
   */
  public static final class Builder {

    /**
     * Each builder gets its own id from PromptDefaults unless setId overrides it.
     */
    private String id = PromptDefaults.id();
    private String type = "default";

    private @Nullable String title = null;

    private double temperature = 0.0;
    /**
     * Sent as the model's output limit; not validated, so zero or negative values pass through.
     */
    private int maxTokens = 4192;
    private @Nullable String model = null;

    private RetrievalMode retrieval = PromptDefaults.RETRIEVAL;
    /**
     * Mutable copy so later changes do not affect PromptDefaults.
     */
    private EnumSet<RetrievalMode> retrievalOptions = EnumSet.copyOf(PromptDefaults.RETRIEVAL_OPTIONS);
    private int maxChunks = 100;
    private int maxDocs = 5;

    private TextTemplate system = TextTemplate.EMPTY;

    private List<ContentTemplate> user = new ArrayList<>();

    private Builder() {}

    private Builder(PromptTemplate template) {
      this.id = template.getId();
      this.type = template.getType();
      this.title = template.getTitle();
      this.temperature = template.getTemperature();
      this.maxTokens = template.getMaxTokens();
      this.model = template.getModel();
      this.retrieval = template.getRetrieval();
      // EnumSet.copyOf on a plain Set throws IllegalArgumentException when the set is empty, so an
      // empty option set is handled apart.
      this.retrievalOptions = template.getRetrievalOptions().isEmpty() ? EnumSet.noneOf(RetrievalMode.class) : EnumSet.copyOf(template.getRetrievalOptions());
      this.maxChunks = template.getMaxChunks();
      this.maxDocs = template.getMaxDocs();
      this.system = template.getSystem();
      // Copied so adding to this builder does not touch the source template's list.
      this.user = new ArrayList<>(template.getUser());
    }

    /**
     * Set the id of this prompt for reuse.
     *
     * @param id The id of this prompt
     * @return This builder
     */
    public Builder setId(String id) {
      this.id = Objects.requireNonNull(id);
      return this;
    }

    /**
     * Sets the maximum number of tokens that can be returned by the model.
     *
     * @param maxTokens The max number of tokens to return
     * @return This builder
     */
    public Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      return this;
    }

    /**
     * Sets the AI model to use for this prompt template.
     *
     * @param model the AI model to be used for this prompt. Can be <code>null</code> for default
     *
     * @return This builder
     */
    public Builder setModel(@Nullable String model) {
      this.model = model;
      return this;
    }

    /**
     * @param title the prompt title.
     * @return This builder
     *
     */
    public Builder setTitle(@Nullable String title) {
      this.title = title;
      return this;
    }

    /**
     * Sets the temperature to use when sending to the LLM between 0.0 and 1.0
     *
     * @param temperature The temperature value
     *
     * @return This builder
     *
     * @throws IllegalArgumentException if the temperature is not between 0 and 1
     */
    public Builder setTemperature(double temperature) throws IllegalArgumentException {
      // Rejected values leave the previous temperature unchanged.
      this.temperature = PromptDefaults.checkTemperature(temperature);
      return this;
    }

    /**
     * Sets the process type this prompt can be used for.
     *
     * @param type The type. can't be <code>null</code>.
     * @return This builder
     */
    public Builder setType(String type) {
      this.type = Objects.requireNonNull(type);
      return this;
    }

    public Builder setRetrieval(RetrievalMode retrieval) {
      this.retrieval = Objects.requireNonNull(retrieval);
      return this;
    }

    public Builder setRetrievalOptions(Set<RetrievalMode> options) {
      // Empty input is handled apart because EnumSet.copyOf cannot infer the enum type from an
      // empty non-EnumSet collection.
      this.retrievalOptions = options.isEmpty() ? EnumSet.noneOf(RetrievalMode.class) : EnumSet.copyOf(options);
      return this;
    }

    /**
     * Not validated; values of zero or less are omitted from printed and XML output.
     */
    public Builder setMaxChunks(int maxChunks) {
      this.maxChunks = maxChunks;
      return this;
    }

    public Builder setMaxDocs(int maxDocs) {
      this.maxDocs = maxDocs;
      return this;
    }

    /**
     * Define the system prompt template to be sent when running this template.
     *
     * @param template The system template to use.
     * @return This builder
     *
     */
    public Builder setSystem(String template) {
      this.system = new TextTemplate(template);
      return this;
    }

    /**
     * Removes all the specified user content specification.
     *
     * @return This builder
     *
     */
    public Builder resetUser() {
      this.user = new ArrayList<>();
      return this;
    }

    /**
     * Define the user prompt template to be sent when running this template.
     *
     * @param template the user template text
     *
     * @return This builder
     *
     */
    public Builder setUser(String template) {
      // Replaces all existing user content; an empty string leaves no user templates.
      this.user = new ArrayList<>();
      if (!template.isEmpty()) {
        this.user.add(new TextTemplate(template));
      }
      return this;
    }

    /**
     * Define the user prompt template to send when running this template.
     *
     * @param user The user content specifications to use.
     * @return This builder
     *
     */
    public Builder setUser(List<ContentTemplate> user) {
      this.user = new ArrayList<>(user);
      return this;
    }

    /**
     * Appends the content spec to the user content.
     *
     * @param contentSpec the content specification to add.
     *
     * @return This builder
     *
     */
    public Builder addUser(ContentTemplate contentSpec) {
      this.user.add(contentSpec);
      return this;
    }

    /**
     * Lists all the attachment references defined in this template.
     *
     * <p>
     * This allows callers to know in advance what files will be required.
     * </p>
     *
     * @return the list of attachment references.
     */
    public List<String> listAttachmentRefs() {
      return attachmentRefs(this.user);
    }

    /**
     * @return a new PromptTemplate with this builder properties
     */
    public PromptTemplate build() {
      return new PromptTemplate(this);
    }
  }
}
