package com.obvavik.ai.prompt;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Captures the prompt and parameters required to perform an AI task.
 */
public final class Prompt implements PromptBase, UniversallyPrintable {

  private final String id;
  private final String type;
  private final @Nullable String title;
  private final double temperature;
  private final int maxTokens; // NOTE: This is the max number of *output* tokens.
  private final @Nullable String model;
  private final RetrievalMode retrieval;
  private final Set<RetrievalMode> retrievalOptions;
  private final int maxChunks;
  private final int maxDocs;
  private final String system;

  private final List<Content> user;

  /**
   * Returns a prompt with the specified user data, using default
   * values for all other fields.
   *
   * @param user the user data
   *
   * @return a prompt containing the user data
   */
  public static Prompt of(String user) {
    // An empty user string gives no user content at all rather than one empty text content.
    return Prompt.of("", user.isEmpty() ? List.of() : List.of(new TextContent(user)));
  }

  /**
   * Returns a prompt with the specified system and user data.
   *
   * @param system the system data, can be an empty string
   * @param user   the user data
   *
   * @return a prompt containing the system and user data
   */
  public static Prompt of(String system, String user) {
    return Prompt.of(system, user.isEmpty() ? List.of() : List.of(new TextContent(user)));
  }

  /**
   * Returns a prompt with the specified system and user data.
   *
   * @param system the system data, can be an empty string
   * @param user   the user data
   *
   * @return a prompt containing the system and user data
   */
  public static Prompt of(String system, Content... user) {
    // List.of rejects null elements, so a null content throws NullPointerException.
    return Prompt.of(system, List.of(user));
  }

  /**
   * Returns a prompt with the specified system and user data.
   *
   * @param system the system data
   * @param user   the user data
   *
   * @return a prompt containing the system and user data
   */
  public static Prompt of(String system, List<Content> user) {
    return new Prompt(Prompt.builder()
        .setSystem(system)
        .setUser(user)
    );
  }

  /**
   * Creates a new prompt from the provided builder.
   *
   * @param builder the builder containing the properties used to create the prompt.
   */
  private Prompt(Prompt.Builder builder) {
    this.id = builder.id;
    this.type = builder.type;
    this.title = builder.title;
    this.temperature = builder.temperature;
    this.maxTokens = builder.maxTokens;
    this.model = builder.model;
    this.retrieval = builder.retrieval;
    // The copy is unmodifiable and detached from the builder's EnumSet, so reusing the builder
    // cannot change this prompt.
    this.retrievalOptions = Set.copyOf(builder.retrievalOptions);
    this.maxChunks = builder.maxChunks;
    this.maxDocs = builder.maxDocs;
    this.system = builder.system;
    // List.copyOf rejects null elements, so a null added through addUser fails here, at build
    // time, not when added.
    this.user = List.copyOf(builder.user);
  }

  /**
   * Creates a new builder for a prompt.
   *
   * @return a builder used to create a prompt.
   */
  public static Prompt.Builder builder() {
    return new Prompt.Builder();
  }

  public static Prompt.Builder builder(PromptBase prompt) {
    return new Prompt.Builder(prompt);
  }

  /**
   * Returns a new copy of the prompt with the
   * specified ID.
   *
   * @param id the new ID
   *
   * @return a new copy of the prompt with the
   *   specified ID
   */
  public Prompt withId(String id) {
    // All other settings, system and user included, carry over because the copying builder takes
    // them from a Prompt.
    return new Prompt(Prompt.builder(this).setId(id));
  }

  /**
   * Returns the unique identifier of the prompt.
   *
   * @return The unique identifier of the prompt, as a string.
   */
  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public int getMaxTokens() {
    return this.maxTokens;
  }

  /**
   * @return the model to use, if null the default model for the type of prompt
   * will be used.
   */
  @Override
  public @Nullable String getModel() {
    return model;
  }

  @Override
  public double getTemperature() {
    return temperature;
  }

  @Override
  public @Nullable String getTitle() {
    return this.title;
  }

  @Override
  public String getType() {
    return this.type;
  }

  @Override
  public RetrievalMode getRetrieval() {
    return this.retrieval;
  }

  @Override
  public Set<RetrievalMode> getRetrievalOptions() {
    return this.retrievalOptions;
  }

  @Override
  public int getMaxChunks() {
    return this.maxChunks;
  }

  @Override
  public int getMaxDocs() {
    return this.maxDocs;
  }

  /**
   * @return the 'system' portion of the prompt. This is the preparatory portion of the prompt that comes before the user
   * data. We can refer to attachments in the prompt using the syntax <code>@{}</code>, for example:
   * <code>{{@attachment ref}}</code>. If there is a mix of attachments and text data, we should use multiple
   * calls to <code>attachment()</code> and <code>text()</code> in the right order so that we will assemble
   * the prompt in the right order.
   */
  public String getSystem() {
    return system;
  }

  /**
   * @return the 'user' portion of the prompt.
   */
  public List<Content> getUser() {
    return user;
  }

  @Override
  public String toString() {
    return "Prompt{id='" + id + "', type='" + type + "', title='" + title + "', temperature=" + temperature + ", maxTokens=" + maxTokens + ", model=" + model + ", system='" + system + "', user=" + user + '}';
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("prompt");
    out.field("id", id);
    out.field("type", type);
    out.field("max-tokens", maxTokens);
    out.field("temperature", temperature);
    out.optionalField("model", model);
    out.optionalField("title", title);
    out.field("system", system, OutputPrinter.FieldOption.XML_ELEMENT);
    out.startCollection("contents");
    for (var content : user) {
      out.startObject("content");
      out.field("mediatype", content.mediaType());
      // Non-text content has its getText() value written as a plain "bytes" field rather than as
      // an XML element.
      if (content.isText())
        out.field("text", content.getText(), OutputPrinter.FieldOption.XML_ELEMENT);
      else
        out.field("bytes", content.getText());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  public static final class Builder {

    /**
     * The id is taken once, when the builder is created; setId replaces it.
     */
    private String id = PromptDefaults.id();

    private String type = PromptDefaults.TYPE;

    private @Nullable String title = null;

    private double temperature = PromptDefaults.TEMPERATURE;

    private int maxTokens = PromptDefaults.MAX_TOKENS;

    private @Nullable String model = null;

    private RetrievalMode retrieval = PromptDefaults.RETRIEVAL;

    private EnumSet<RetrievalMode> retrievalOptions = EnumSet.copyOf(PromptDefaults.RETRIEVAL_OPTIONS);

    private int maxChunks = PromptDefaults.MAX_CHUNKS;

    private int maxDocs = PromptDefaults.MAX_DOCS;

    private String system = "";

    private List<Content> user = new ArrayList<>();

    /**
     * Default constructor.
     *
     */
    private Builder() {
    }

    private Builder(PromptBase prompt) {
      this.id = prompt.getId();
      this.type = prompt.getType();
      this.title = prompt.getTitle();
      this.temperature = prompt.getTemperature();
      this.maxTokens = prompt.getMaxTokens();
      this.model = prompt.getModel();
      this.retrieval = prompt.getRetrieval();
      // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not an
      // EnumSet, so an empty option set is handled apart.
      this.retrievalOptions = prompt.getRetrievalOptions().isEmpty() ? EnumSet.noneOf(RetrievalMode.class) : EnumSet.copyOf(prompt.getRetrievalOptions());
      this.maxChunks = prompt.getMaxChunks();
      this.maxDocs = prompt.getMaxDocs();
      // Only a Prompt has concrete system text and user contents; for any other PromptBase, such
      // as a PromptTemplate, these stay empty and the caller must set them.
      if (prompt instanceof Prompt p) {
        this.system = p.getSystem();
        this.user = new ArrayList<>(p.getUser());
      }
    }

    public Prompt.Builder setId(String id) {
      this.id = Objects.requireNonNull(id);
      return this;
    }

    public Prompt.Builder setModel(@Nullable String model) {
      this.model = model;
      return this;
    }

    public Prompt.Builder setTitle(@Nullable String title) {
      this.title = title;
      return this;
    }

    public Prompt.Builder setTemperature(double temperature) throws IllegalArgumentException {
      // checkTemperature throws before the assignment, so a rejected value leaves the previous
      // temperature in place.
      this.temperature = PromptDefaults.checkTemperature(temperature);
      return this;
    }

    public Prompt.Builder setType(String type) {
      this.type = Objects.requireNonNull(type);
      return this;
    }

    public Prompt.Builder setRetrieval(RetrievalMode retrieval) {
      this.retrieval = Objects.requireNonNull(retrieval);
      return this;
    }

    public Prompt.Builder setRetrievalOptions(Set<RetrievalMode> options) {
      this.retrievalOptions = options.isEmpty() ? EnumSet.noneOf(RetrievalMode.class): EnumSet.copyOf(options);
      return this;
    }
    /**
     * Not validated; zero or negative values are kept as given.
     */
    public Prompt.Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      return this;
    }

    public Prompt.Builder setMaxChunks(int maxChunks) {
      this.maxChunks = maxChunks;
      return this;
    }

    public Prompt.Builder setMaxDocs(int maxDocs) {
      this.maxDocs = maxDocs;
      return this;
    }

    public Prompt.Builder setSystem(String system) {
      this.system = Objects.requireNonNull(system);
      return this;
    }

    public Prompt.Builder setUser(List<Content> user) {
      // Copied into an ArrayList so the caller's list, even an immutable one, is untouched and
      // addUser still works.
      this.user = new ArrayList<>(user);
      return this;
    }

    public Prompt.Builder addUser(Content content) {
      // Works after any setUser call because the builder always holds its own ArrayList.
      this.user.add(content);
      return this;
    }

    public Prompt build() {
      return new Prompt(this);
    }
  }
}
