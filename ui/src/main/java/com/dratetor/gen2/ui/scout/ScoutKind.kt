/*
 * Value kinds a scout grid column can declare; ENUM columns also list selectable options.
 */
package com.dratetor.gen2.ui.scout

enum class ScoutKind { TEXT, NUMBER, DATE, DATETIME, BOOLEAN, ENUM, ROW, LIST }
