package com.obvavik.ai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that persists {@link ConversationHistory} turns as ObvaVik XLinks.
 *
 * <p>Each chat conversation is stored as a single {@link XLink} on the member, with a
 * JSON-serialised {@link Content} block recording the conversation turns.
 * The XLink type encodes the conversation ID so history can be retrieved by ID.
 *
 * <p>At most {@value #MAX_SAVED} conversations are retained per member. When the limit is
 * reached the oldest stored conversation is deleted before a new one is created.
 *
 * <p>Saves are made asynchronously on virtual threads via {@link #saveAsync}; failures
 * are logged but never propagate to callers.
 */
public final class ChatHistoryStorage {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChatHistoryStorage.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** XLink type prefix used to identify chat history entries. */
  static final String NAME_PREFIX = "ai-chat-";
  /** Maximum number of saved conversations per member. */
  static final int MAX_SAVED = 10;

  private ChatHistoryStorage() {}

  /**
   * Asynchronously saves (or updates) a conversation in the member's history.
   *
   * @param memberId       the member who owns this conversation
   * @param conversationId the conversation ID (UUID string)
   * @param history        the conversation whose turns should be stored
   * @param promptId       the prompt ID used in this conversation (optional)
   * @param groupName      the group name context (optional)
   * @param uriId          the URI ID context (optional)
   */
  public static void saveAsync(long memberId, String conversationId, ConversationHistory history,
                               @Nullable String promptId, @Nullable String groupName, @Nullable Long uriId) {
    // Runs on a virtual thread so callers never wait for database writes; every exception is
    // caught and only logged.
    Thread.ofVirtual().start(() -> {
      try {
        save(memberId, conversationId, history, promptId, groupName, uriId);
      } catch (Exception ex) {
        LOGGER.warn("Failed to save chat history for member {}: {}", memberId, ex.getMessage());
      }
    });
  }

  /**
   * Loads a previously saved conversation by its ID.
   *
   * @param memberId       the member who owns the conversation
   * @param conversationId the conversation ID (UUID string, with or without dashes)
   *
   * @return the reconstructed {@link ConversationHistory}, or {@code null} if not found
   */
  public static @Nullable ConversationHistory load(long memberId, String conversationId)
      throws com.obvavik.db.DatabaseException {
    Database db = Database.open();
    // Dashes are stripped, so the same UUID with or without dashes maps to one XLink type.
    String type = NAME_PREFIX + conversationId.replace("-", "");
    List<XLink> existing = DatabaseQuery.getXLinkMemberDataByTypeList(db, memberId, type);
    // Only the first matching XLink and its first content block are read; any duplicates are
    // ignored.
    if (existing.isEmpty()) return null;

    Collection<Content> contents = existing.get(0).getContentsCol();
    if (contents.isEmpty()) return null;
    String json = contents.iterator().next().getData();
    if (json == null || json.isBlank()) return null;

    try {
      JsonNode root = MAPPER.readTree(json);
      JsonNode turnsNode = root.get("turns");
      // Stored data with no turns array is treated as not found rather than as an error.
      if (turnsNode == null || !turnsNode.isArray()) return null;
      List<ConversationTurn> turns = new ArrayList<>();
      for (JsonNode t : turnsNode) {
        // Each turn must have role and text fields; a missing field throws a NullPointerException,
        // which the IOException catch below does not handle.
        turns.add(new ConversationTurn(t.get("role").asText(), t.get("text").asText()));
      }
      return ConversationHistory.of(turns);
    } catch (java.io.IOException ex) {
      LOGGER.warn("Failed to parse stored chat history for conversation {}: {}", conversationId, ex.getMessage());
      return null;
    }
  }

  // ---------------------------------------------------------------------------
  // Private implementation
  // ---------------------------------------------------------------------------

  private static void save(long memberId, String conversationId, ConversationHistory history,
                            @Nullable String promptId, @Nullable String groupName, @Nullable Long uriId)
      throws com.obvavik.db.DatabaseException {
    Database db = Database.open();
    String type = NAME_PREFIX + conversationId.replace("-", "");
    // The lookup happens before the transaction begins, so two concurrent first saves for one
    // conversation can both take the create branch.
    List<XLink> existing = DatabaseQuery.getXLinkMemberDataByTypeList(db, memberId, type);

    Transaction tr = new Transaction(db);
    tr.begin();
    try {
      String json = toJson(conversationId, history, promptId, groupName, uriId);

      if (!existing.isEmpty()) {
        // Update existing
        XLink xlink = existing.get(0);
        xlink.setModifiedDate(new Date());
        Collection<Content> contents = xlink.getContentsCol();
        // An existing link with no content block gets a new one; otherwise the first block is
        // overwritten in place.
        if (contents.isEmpty()) {
          Content data = Content.create(db);
          data.setType("application/json");
          data.setData(json);
          xlink.addContents(data);
          data.insert(db);
        } else {
          Content data = contents.iterator().next();
          data.setType("application/json");
          data.setData(json);
        }
        LOGGER.debug("Updated chat history for member {} in conversation {}", memberId, conversationId);
      } else {
        // Delete oldest if at capacity
        pruneOldest(db, memberId);

        Member member = DatabaseQuery.getMemberById(db, memberId);
        if (member == null) {
          // A missing member aborts silently, and any prune deletes already made inside this
          // transaction are rolled back with it.
          tr.abort();
          return;
        }
        XLink xlink = XLink.create(db);
        xlink.setDate(new Date());
        xlink.setAccepted(Boolean.TRUE);
        xlink.setModeratorOnly(Boolean.FALSE);
        xlink.setContentRole("member-data");
        xlink.setMember(member);
        xlink.setType(type);
        // Store first user query as a preview title
        String title = firstQuestion(history);
        if (title != null) {
          // Cuts the title to 250 characters; for example, a 300-character question keeps its
          // first 250.
          xlink.setContentTitle(title.length() > 250 ? title.substring(0, 250) : title);
        }
        Content data = Content.create(db);
        data.setType("application/json");
        data.setData(json);
        xlink.addContents(data);
        data.insert(db);
        xlink.insert(db);
        LOGGER.debug("Created chat history for member {} in conversation {}", memberId, conversationId);
      }
      tr.commit();
    } catch (com.obvavik.db.DatabaseException ex) {
      tr.abort();
      throw ex;
    }
  }

  /**
   * Deletes the oldest chat-history XLink(s) for {@code memberId} so there is room
   * for one new entry within the {@link #MAX_SAVED} limit.
   */
  private static void pruneOldest(Database db, long memberId) throws com.obvavik.db.DatabaseException {
    List<XLink> all = DatabaseQuery.getXLinkMemberDataList(db, memberId);
    List<XLink> chatEntries = all.stream()
        .filter(x -> x.getType() != null && x.getType().startsWith(NAME_PREFIX))
        .sorted(Comparator.comparing(x -> x.getDate() != null ? x.getDate() : new Date(0L)))
        .toList();

    if (chatEntries.size() < MAX_SAVED) return;

    // Delete enough entries to get back to MAX_SAVED - 1, so the new save brings it to MAX_SAVED
    int toDelete = chatEntries.size() - MAX_SAVED + 1;
    for (int i = 0; i < toDelete; i++) {
      XLink oldest = chatEntries.get(i);
      // Content blocks are deleted before their XLink.
      for (Content c : oldest.getContentsCol()) c.delete(db);
      oldest.delete(db);
    }
    LOGGER.debug("Pruned {} entries in chat history for member {}", toDelete, memberId);
  }

  /**
   * Serialises the conversation to a compact JSON object.
   */
  private static String toJson(String conversationId, ConversationHistory history,
      @Nullable String promptId, @Nullable String groupName, @Nullable Long uriId) {
    ObjectNode root = MAPPER.createObjectNode();
    root.put("id", conversationId);
    if (promptId != null) root.put("promptId", promptId);
    if (groupName != null) root.put("groupName", groupName);
    // Optional fields are left out when null, never written as JSON null.
    if (uriId != null) root.put("uriId", uriId);
    ArrayNode turns = root.putArray("turns");
    for (ConversationTurn turn : history.turns()) {
      ObjectNode node = turns.addObject();
      node.put("role", turn.role());
      node.put("text", turn.text());
    }
    return root.toString();
  }

  private static @Nullable String firstQuestion(ConversationHistory history) {
    return history.turns().stream()
        .filter(ConversationTurn::isUser)
        .map(ConversationTurn::text)
        .findFirst()
        .orElse(null);
  }
}
