package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Objects;

/**
 * The embedding model for one modality.
 *
 * @param modality  The kind of content it embeds.
 * @param provider  The name of its provider, empty if none.
 * @param model     The model's name at its provider, empty if none.
 * @param dimension The length of its vectors.
 */
public record EmbeddingConfig(Modality modality, String provider, String model, int dimension) implements UniversallyPrintable {

  /** The manifest's: no model, vectors of one value. */
  public static final EmbeddingConfig MANIFEST = new EmbeddingConfig(Modality.NONE, "", "", 1);

  /** No text embedding model. */
  public static final EmbeddingConfig NO_TEXT = new EmbeddingConfig(Modality.TEXT, "", "", 0);

  /**
   * Null is refused for the text fields; empty strings mean no provider or model. The dimension is
   * not checked, and 0 is what the loader gives when the attribute is absent.
   */
  public EmbeddingConfig {
    Objects.requireNonNull(modality, "modality cannot be null");
    Objects.requireNonNull(provider, "provider cannot be null");
    Objects.requireNonNull(model, "model cannot be null");
  }

  /**
   * Always writes all four fields in this order, including empty provider and model names.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("embedding");
    out.field("modality", this.modality.toString());
    out.field("provider", this.provider);
    out.field("model", this.model);
    out.field("dimension", this.dimension);
    out.endObject();
  }

}
