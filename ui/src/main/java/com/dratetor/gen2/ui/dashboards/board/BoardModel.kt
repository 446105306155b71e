package com.dratetor.gen2.ui.dashboards.board

import com.dratetor.gen2.ui.dashboards.resolveRange
import com.dratetor.gen2.ui.dashboards.toLocalInput
import com.dratetor.gen2.ui.dashboards.GrafanaRange
import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.toPlain

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** The GraphQL document for the board's panels. */
val INSIGHTS = """
  query Insights(${'$'}screen: String!, ${'$'}from: Date!, ${'$'}to: Date!) {
    insights(screen: ${'$'}screen, from: ${'$'}from, to: ${'$'}to) {
      panels {
        key title description kind error
        grid { x y w h }
        stats { horizontal items { label value signed look { unit decimals } } }
        chart { x labels stacked times look { unit decimals } series { label values colour mark points } }
        table { columns { label gauge look { unit decimals } } rows { text number } }
        gauge { nameHeading valueHeading colour look { unit decimals } bars { label value } }
        pie { donut segmented look { unit decimals } slices { label value colour } }
      }
    }
  }
"""

/** Every panel of the `insights` answer; entries that are not objects are skipped. */
fun boardPanels(data: JsonObject): List<BoardPanel> =
    data.obj("insights")?.list("panels").orEmpty().mapNotNull { (it as? JsonObject)?.let { p -> panel(p) } }

/**
 * Lift one panel out of the envelope: the grid position plus the typed body the kind names.
 *
 * A field the panel did not send falls back to a default rather than a crash.
 */
private fun panel(p: JsonObject): BoardPanel {
    // An unknown or missing kind leaves the body null, and the panel then carries the fallback
    // error.
    val grid = p.obj("grid")
    val kind = p.text("kind")

    // Only the body matching the kind is read out.
    val data: PanelData? = when (kind) {
        "PIE" -> p.obj("pie")?.let { pie ->
            PieData(
                pie.objects("slices").map {
                    // A slice without a numeric value still draws, with a value of zero.
                    Slice(
                        it.text("label").orEmpty(),
                        it.number("value") ?: 0.0,
                        Palette.of(it.text("colour")),
                    )
                },
                pie.flag("donut"),
                look(pie.obj("look")),
                pie.flag("segmented"),
            )
        }

        "STAT" -> p.obj("stats")?.let { stat ->
            StatData(
                stat.objects("items").map { item ->
                    StatItem(
                        item.text("label").orEmpty(),
                        item.number("value"),
                        look(item.obj("look")),
                        item.flag("signed"),
                    )
                },
                stat.flag("horizontal"),
            )
        }

        "CHART" -> p.obj("chart")?.let { chart ->
            val labels = chart.list("labels").orEmpty().map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }

            ChartData(
                chart.text("x").orEmpty(),
                labels,
                labels,
                chart.objects("series").map { series ->
                    Series(
                        series.text("label").orEmpty(),
                        // A point that is not a number stays null rather than zero.
                        series.list("values").orEmpty().map { (it as? JsonPrimitive)?.doubleOrNull },
                        Palette.of(series.text("colour")),
                        when (series.text("mark")) {
                            "dashed" -> Mark.DASHED
                            "area" -> Mark.AREA
                            "line" -> Mark.LINE
                            else -> Mark.BARS
                        },
                        series.flag("points"),
                    )
                },
                chart.flag("stacked"),
                look(chart.obj("look")),
                times = chart.list("times")?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toLong() },
            )
        }

        "GAUGE" -> p.obj("gauge")?.let { gauge ->
            GaugeData(
                gauge.text("nameHeading").orEmpty(),
                gauge.text("valueHeading").orEmpty(),
                gauge.objects("bars").map { bar ->
                    bar.text("label").orEmpty() to (bar.number("value") ?: 0.0)
                },
                Palette.of(gauge.text("colour")),
                look(gauge.obj("look")),
            )
        }

        "TABLE" -> p.obj("table")?.let { table ->
            val columns = table.objects("columns").map { column ->
                Column(
                    column.text("label").orEmpty(),
                    column.obj("look")?.let { look(it) },
                    column.text("gauge")?.let { Palette.of(it) },
                )
            }
            TableData(
                columns,
                table.list("rows").orEmpty().map { row ->
                    // A column with a look holds numbers; any other column holds text.
                    (row as? JsonArray).orEmpty().mapIndexed { i, cell ->
                        val c = cell as? JsonObject
                        // A cell is read by its column's look. Cells beyond the last declared
                        // column have no look, so they are read as text, and any cell that is not
                        // an object becomes null.
                        if (columns.getOrNull(i)?.look == null) c?.text("text") else c?.number("number")
                    }
                },
            )
        }

        else -> null
    }

    return BoardPanel(
        p.text("key").orEmpty(),
        p.text("title").orEmpty(),
        p.text("description").orEmpty(),
        GridPos(
            grid?.int("x") ?: 0,
            grid?.int("y") ?: 0,
            grid?.int("w") ?: 24,
            grid?.int("h") ?: 8,
        ),
        data,
        // A panel without a body still says why, even when the backend sent no error.
        p.text("error") ?: if (data == null) "This panel came without its figures." else null,
    )
}

/** The display recipe of a panel; a missing one paints locale figures without decimals. */
private fun look(l: JsonObject?): Look {
    // An unknown or missing unit paints as a locale figure.
    val unit = when (l?.text("unit")) {
        "percent" -> Figure.PERCENT
        "days" -> Figure.DAYS
        "plain" -> Figure.PLAIN
        else -> Figure.LOCALE
    }
    return Look(unit, l?.int("decimals") ?: 0)
}

private fun JsonObject.obj(name: String): JsonObject? = get(name) as? JsonObject

private fun JsonObject.list(name: String): JsonArray? = get(name) as? JsonArray

private fun JsonObject.objects(name: String): List<JsonObject> =
    list(name).orEmpty().mapNotNull { it as? JsonObject }

/** The named primitive, with JSON null treated as absent. */
private fun JsonObject.primitive(name: String): JsonPrimitive? =
    (get(name) as? JsonPrimitive)?.takeUnless { it is JsonNull }

private fun JsonObject.text(name: String): String? = primitive(name)?.contentOrNull

private fun JsonObject.number(name: String): Double? = primitive(name)?.doubleOrNull

/**
 * intOrNull rejects a fractional number, so the caller's default applies.
 */
private fun JsonObject.int(name: String): Int? = primitive(name)?.intOrNull

/**
 * Anything other than a literal JSON true, including strings and null, counts as false.
 */
private fun JsonObject.flag(name: String): Boolean = primitive(name)?.booleanOrNull == true

/**
 * Paint one number by the panel's recipe.
 *
 * A missing or non-finite value draws as an en dash.
 */
fun format(value: Double?, look: Look): String {
    if (value == null || value.isNaN() || value.isInfinite()) return "–"
    return when (look.unit) {
        Figure.LOCALE -> fixed(value, look.decimals)
        // Ratios are scaled here, so 0.125 with 1 decimal paints as "12.5%".
        Figure.PERCENT -> fixed(value * 100, look.decimals) + "%"
        Figure.DAYS -> fixed(value, look.decimals) + " days"
        // The money formatter may insert commas, and plain figures drop them, so 12,345 becomes
        // 12345.
        Figure.PLAIN -> fixed(value, look.decimals).replace(",", "")
    }
}

/** A compact figure such as 1.2K, 3.4M or 5B; percentages are scaled and suffixed instead. */
fun short(value: Double, look: Look = Look()): String {
    // A percentage is never abbreviated, and the look's decimals are ignored, so 0.456 gives
    // "45.6%".
    if (look.unit == Figure.PERCENT) return trimmed(value * 100) + "%"
    val magnitude = abs(value)
    return when {
        // The thresholds are checked from largest down, so 1,500,000 becomes "1.5M" rather than
        // "1500K".
        magnitude >= 1_000_000_000 -> trimmed(value / 1_000_000_000) + "B"
        magnitude >= 1_000_000 -> trimmed(value / 1_000_000) + "M"
        magnitude >= 1_000 -> trimmed(value / 1_000) + "K"
        else -> trimmed(value)
    }
}

/** One decimal until a figure is big enough to not need it. */
private fun trimmed(value: Double): String {
    // Whether one decimal is worth showing: 1.04 rounds to 10 tenths, so it shows as "1", while
    // 1.26 shows as "1.3". From 100 up, decimals are always dropped, so 123.4 shows as "123".
    val scaled = (value * 10.0).roundToLong()
    return if (scaled % 10 == 0L || abs(value) >= 100) fixed(value, 0) else fixed(value, 1)
}

/** A plain positional render. */
private fun fixed(value: Double, decimals: Int): String {
    val factor = 10.0.pow(decimals)
    // roundToLong sends ties toward positive infinity, so 2.5 becomes 3 but -2.5 becomes -2.
    // Values beyond the Long range clamp to its limits.
    val scaled = (value * factor).roundToLong()
    // The rounded integer counts units of the last decimal, so 3.14159 with 2 decimals becomes
    // Decimal(314, 2).
    return formatMoney(Decimal(scaled, decimals).toPlain(), decimals)
}

/**
 * The board's range re-expressed as the day window a date argument wants.
 *
 * A range that does not parse yields null.
 */
fun rangeDays(range: GrafanaRange, now: Long): Pair<String, String>? {
    // If either end fails to parse, there is no window at all.
    val from = day(range.from, now) ?: return null
    val to = day(range.to, now) ?: return null
    return from to to
}

private fun day(expression: String, now: Long): String? {
    // Month and year offsets are taken on the calendar rather than through resolveRange.
    val calendar = Regex("""^now-(\d+)([My])$""").matchEntire(expression)
    if (calendar != null) {
        // The first ten characters of the local input are its calendar date.
        val today = LocalDate.parse(toLocalInput(now).take(10))
        // A count too large for an Int throws here instead of returning null.
        val period = when (val count = calendar.groupValues[1].toInt()) {
            else -> if (calendar.groupValues[2] == "y") DatePeriod(years = count) else DatePeriod(months = count)
        }
        // Subtracting months clamps the day, so the 31st minus one month lands on the last day of
        // a shorter month.
        return today.minus(period).toString()
    }
    // Any other expression goes through resolveRange, and a failed parse stays null.
    return resolveRange(expression, now)?.let { toLocalInput(it).take(10) }
}
