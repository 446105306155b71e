/*
 * Carries one batch request: an update flag and a list of pids.
 */
package com.dratetor.gen2.ui.data

data class BatchRequest(val update: Boolean, val pids: List<String>)
