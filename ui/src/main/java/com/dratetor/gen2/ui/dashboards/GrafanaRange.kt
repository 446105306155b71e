package com.dratetor.gen2.ui.dashboards

/**
 * A Grafana time range: `from`/`to` are epoch-millis strings or
 * relative expressions (`now-6h`, `now/d`).
 */
public data class GrafanaRange(val from: String, val to: String)
