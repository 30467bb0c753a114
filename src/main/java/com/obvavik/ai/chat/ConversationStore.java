package com.obvavik.ai.chat;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;

import java.time.Duration;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Store of active conversations, backed by {@link PersistentCache}.
 */
public final class ConversationStore {

  /**
   * Cache spec for the conversation cache.
   *
   * <p>Entries expire after 30 minutes without access and are serialised with
   * {@link ConversationHistory.Serializer}.
   */
  public static final CacheSpec<String, ConversationHistory> CACHE_SPEC =
      CacheSpec.of("ai-conversations", String.class, ConversationHistory.class, 100L, 64L)
          .withTimeToIdle(Duration.ofMinutes(30))
          .withValueSerializer(new ConversationHistory.Serializer());

  /**
   * Created when the singleton is initialised, so the cache is looked up once per class load.
   */
  private final PersistentCache<String, ConversationHistory> cache = PersistentCache.getInstance(CACHE_SPEC);

  private static final ConversationStore INSTANCE = new ConversationStore();

  private ConversationStore() {}

  public static ConversationStore getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a new empty conversation and returns its generated ID.
   */
  public String create() {
    String id = UUID.randomUUID().toString();
    // Stores an empty history right away so the new ID exists in the cache before the first
    // exchange is saved.
    cache.put(id, ConversationHistory.empty());
    return id;
  }

  /**
   * Returns the conversation with the given ID, or an empty conversation if not found.
   *
   * @param id the conversation UUID
   *
   * @return the stored history, or an empty one if the ID is unknown or has expired
   */
  public ConversationHistory get(String id) {
    @Nullable ConversationHistory h = cache.get(id);
    // An unknown or expired ID yields a new empty history that is not stored; callers must save it
    // to keep it.
    return h != null ? h : ConversationHistory.empty();
  }

  /**
   * Stores an updated conversation history under the given ID.
   *
   * @param id      the conversation UUID
   * @param history the updated history (including the latest exchange)
   */
  public void save(String id, ConversationHistory history) {
    cache.put(id, history);
  }

  /**
   * Removes a conversation from the store.
   *
   * @param id the conversation UUID
   */
  public void delete(String id) {
    cache.remove(id);
  }

}
