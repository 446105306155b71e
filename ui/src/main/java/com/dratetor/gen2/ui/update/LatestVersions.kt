package com.dratetor.gen2.ui.update

/**
 * What the server currently publishes: the outdated-client floor and the version offered
 * for each installer.
 */
data class LatestVersions(
    val minimum: String?,
    val installers: Map<String, String>,
)
