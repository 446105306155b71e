/*
 * Gives the two states a conversation can be in: opened or closed.
 */
package com.dratetor.gen2.ui.messages

enum class ConversationStatus { OPENED, CLOSED }
