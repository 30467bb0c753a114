package com.obvavik.ai.chat;

/**
 * Identifies a conversation and the number of user/assistant exchanges it holds.
 */
public record ConversationContext(String id, int exchanges) {}
