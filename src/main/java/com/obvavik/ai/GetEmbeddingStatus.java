/*
 * Reports the state of the embedding subsystem to system administrators. Output covers whether the
 * queue is paused or embedding is disabled, the model and dimension for each configured modality,
 * each vector store collection with its status and size, and pending queue counts split into help,
 * images and documents. Store information is fetched only when the store is ready; otherwise the
 * stores collection is printed empty.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.core.AIState;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.store.VectorCollectionInfo;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

@Requires(database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetEmbeddingStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    AIConfig config = AIConfig.getInstance();
    AIState state = AIState.getInstance();
    // Printed inverted below as "disabled".
    boolean enabled = state.isEmbeddingAvailable();
    Map<EmbeddingCollection, VectorCollectionInfo> collectionInfoMap = getStoreInfoMap(state, config);

    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    int queueSize = processor.getQueueSize();
    // Help items are counted as help whatever their media type; otherwise a media type starting
    // with "image", such as image/png, counts as images, and everything else counts as documents.
    Map<String, Long> queueByStore = processor.getQueueStatsBy(embeddable -> {
      if (embeddable.isHelp()) {
        return "help";
      } else if (embeddable.getMediatype().startsWith("image")) {
        return "images";
      } else {
        return "documents";
      }
    });

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("embedding");
    out.field("datetime", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    out.field("paused", processor.isPaused());
    out.field("disabled", !enabled);
    out.startObject("models");
    for (Modality modality : Modality.values()) {
      EmbeddingConfig embeddingConfig = config.getEmbeddingConfig(modality);
      // Modalities without an embedding configuration are left out of the models object.
      if (embeddingConfig != null ) {
        out.startObject(embeddingConfig.modality().toString());
        out.field("name", embeddingConfig.model());
        out.field("dimension", embeddingConfig.dimension());
        out.endObject();
      }
    }
    out.endObject();
    out.startCollection("stores");
    for (Map.Entry<EmbeddingCollection, VectorCollectionInfo> entry : collectionInfoMap.entrySet()) {
      EmbeddingCollection collection = entry.getKey();
      VectorCollectionInfo info = entry.getValue();
      out.startObject("store");
      // The store type comes from the global configuration, so every collection entry shows the
      // same type.
      out.field("type", config.getStore().type().value());
      out.field("id", collection.toId());
      out.field("name", collection.name().toLowerCase());
      // For collections whose info is UNKNOWN, the status and size fields are omitted rather than
      // printed empty.
      if (info != VectorCollectionInfo.UNKNOWN) {
        out.field("status", info.status());
        out.field("size", info.size());
      }
      out.endObject();
    }
    out.endCollection();
    out.startObject("queue");
    out.field("total", queueSize);
    // Defaulting to zero keeps all three category fields present even when that category has
    // nothing queued.
    out.field("help", queueByStore.getOrDefault("help", 0L));
    out.field("images", queueByStore.getOrDefault("images", 0L));
    out.field("documents", queueByStore.getOrDefault("documents", 0L));
    out.endObject();
    out.endObject();
    out.flush();
  }

  private static Map<EmbeddingCollection, VectorCollectionInfo> getStoreInfoMap(AIState state, AIConfig config) {
    // Avoids querying the store admin before the store is ready; the empty map gives an empty
    // stores collection.
    if (!state.isStoreReady()) {
      return Map.of();
    }
    return EmbeddingRuntime.getInstance().storeAdmin().collectionInfo(config);
  }

}
