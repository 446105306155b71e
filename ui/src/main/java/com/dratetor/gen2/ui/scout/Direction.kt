/*
 * Two sort directions, ascending and descending, for ordering results.
 */
package com.dratetor.gen2.ui.scout

enum class Direction { ASC, DESC }
