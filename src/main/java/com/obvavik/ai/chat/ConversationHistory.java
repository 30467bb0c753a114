package com.obvavik.ai.chat;

import com.obvavik.base.cache.CacheElement;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.ehcache.spi.serialization.SerializerException;
import org.jspecify.annotations.Nullable;

/**
 * Immutable record of a conversation so far, used as the cache value in
 * {@link ConversationStore}.
 *
 * <p>Implements {@link CacheElement} and keeps the {@code cachedAt} timestamp, which the
 * {@link Serializer} stores along with the turns.
 * 
 * <p>This is serialised using a binary format for being stored in disk or off heap.
 *
 * <p>Turns are always stored in chronological order. When appending, if the total
 * number of turns exceeds {@value #MAX_TURNS}, the oldest turns are dropped.
 */
public final class ConversationHistory implements CacheElement {

  /**
   * Must stay even so that trimming in append always removes whole user/assistant pairs.
   */
  static final int MAX_TURNS = 40; // 20 user/assistant exchanges

  private final long cachedAt;
  private final List<ConversationTurn> turns;

  private ConversationHistory(long cachedAt, List<ConversationTurn> turns) {
    this.cachedAt = cachedAt;
    this.turns = turns;
  }

  /** Creates an empty conversation. */
  public static ConversationHistory empty() {
    return new ConversationHistory(System.currentTimeMillis(), List.of());
  }

  /** Creates a conversation from an existing list of turns (used by storage layer). */
  static ConversationHistory of(List<ConversationTurn> turns) {
    // The timestamp is reset to the load time, not the stored one.
    return new ConversationHistory(System.currentTimeMillis(), List.copyOf(turns));
  }

  /**
   * Returns a new {@code ConversationHistory} with the given user question and
   * assistant answer appended. If that would push the turn count above
   * {@value #MAX_TURNS}, only the latest {@value #MAX_TURNS} turns are kept.
   *
   * @param userText      the user's question
   * @param assistantText the AI's reply
   *
   * @return new history with the new exchange appended
   */
  public ConversationHistory append(String userText, String assistantText) {
    List<ConversationTurn> next = new ArrayList<>(turns);
    // The user turn always comes before the assistant turn, which keeps the history alternating in
    // pairs.
    next.add(new ConversationTurn("user", userText));
    next.add(new ConversationTurn("assistant", assistantText));

    // Drop oldest exchange if over capacity
    if (next.size() > MAX_TURNS) {
      // For example, 40 stored turns plus 2 new gives 42, and the oldest 2 are dropped; the copy
      // below detaches the result from the backing list.
      next = next.subList(next.size() - MAX_TURNS, next.size());
    }
    // Keeps the original cachedAt, so appending never changes the conversation's creation time.
    return new ConversationHistory(cachedAt, List.copyOf(next));
  }

  /** Returns the number of complete user/assistant exchanges currently stored. */
  public int exchangeCount() {
    // Integer division, so an unpaired leftover turn is not counted.
    return turns.size() / 2;
  }


  /**
   * Converts the stored turns to a flat list of LangChain4j {@link ChatMessage}s.
   *
   * <p>The order is: history turns (alternating user/assistant)
   *
   * @return ordered message list
   */
  public List<ChatMessage> toChatMessages() {
    List<ChatMessage> messages = new ArrayList<>(turns.size());
    for (ConversationTurn turn : turns) {
      if (turn.isUser()) {
        messages.add(UserMessage.from(turn.text()));
      } else {
        messages.add(AiMessage.aiMessage(turn.text()));
      }
    }
    return messages;
  }

  /** Returns {@code true} if there are no stored turns. */
  public boolean isEmpty() {
    return turns.isEmpty();
  }

  public List<ConversationTurn> turns() {
    return turns;
  }

  public long cachedAt() {
    return cachedAt;
  }

  // ---------------------------------------------------------------------------
  // Serializer - compact binary, used by ConversationStore's CacheSpec
  // ---------------------------------------------------------------------------

  /**
   * Compact binary serializer for {@link ConversationHistory}.
   *
   * <p>Binary layout (version 1):
   * <pre>
   *   [1] byte  version (always 1)
   *   [8] long  cachedAt (epoch milliseconds)
   *   [4] int   turn count
   *   foreach turn:
   *     [1] byte  role (0 = user, 1 = assistant)
   *     [4] int   text byte-length
   *     [n] bytes text (UTF-8)
   * </pre>
   */
  public static final class Serializer implements org.ehcache.spi.serialization.Serializer<ConversationHistory> {

    private static final byte VERSION = 1;

    @Override
    public ByteBuffer serialize(ConversationHistory object) throws SerializerException {
      List<ConversationTurn> turns = object.turns();
      List<byte[]> encoded = new ArrayList<>(turns.size());
      // For example, one turn with 5 UTF-8 bytes needs 13 + 1 + 4 + 5 = 23 bytes.
      int totalSize = 1 + 8 + 4; // version + cachedAt + count
      for (ConversationTurn turn : turns) {
        byte[] bytes = turn.text().getBytes(StandardCharsets.UTF_8);
        encoded.add(bytes);
        totalSize += 1 + 4 + bytes.length; // role + length + data
      }
      ByteBuffer buffer = ByteBuffer.allocate(totalSize);
      buffer.put(VERSION);
      buffer.putLong(object.cachedAt());
      buffer.putInt(turns.size());
      for (int i = 0; i < turns.size(); i++) {
        // Any role other than assistant is written as 0, so it reads back as "user".
        buffer.put((byte) (turns.get(i).isAssistant() ? 1 : 0));
        buffer.putInt(encoded.get(i).length);
        buffer.put(encoded.get(i));
      }
      // Flip so the reader starts at position 0.
      buffer.flip();
      return buffer;
    }

    @Override
    public ConversationHistory read(ByteBuffer binary) throws ClassNotFoundException, SerializerException {
      byte version = binary.get();
      if (version != VERSION) {
        throw new SerializerException("Unsupported ConversationHistory version: " + version);
      }
      long cachedAt = binary.getLong();
      int count = binary.getInt();
      List<ConversationTurn> turns = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        // Any role byte other than 1 is read as user.
        String role = binary.get() == 1 ? "assistant" : "user";
        int len = binary.getInt();
        byte[] textBytes = new byte[len];
        binary.get(textBytes);
        turns.add(new ConversationTurn(role, new String(textBytes, StandardCharsets.UTF_8)));
      }
      return new ConversationHistory(cachedAt, List.copyOf(turns));
    }

    @Override
    public boolean equals(@Nullable ConversationHistory object, ByteBuffer binary)
        throws ClassNotFoundException, SerializerException {
      if (object == null) return false;
      // Compare by reading back and checking the timestamp and turns
      ConversationHistory other = read(binary.duplicate());
      return object.cachedAt() == other.cachedAt() && object.turns().equals(other.turns());
    }
  }
}
