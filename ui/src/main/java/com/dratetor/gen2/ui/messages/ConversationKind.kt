/*
 * Lists the four kinds a conversation can be: users, platform team, announcement or notice.
 */
package com.dratetor.gen2.ui.messages

enum class ConversationKind { USERS, PLATFORM_TEAM, ANNOUNCEMENT, NOTICE }
