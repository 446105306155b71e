/*
 * Compose building blocks for account and sign-up forms: a labelled text or password field, a
 * delayed focus request, a terms checkbox whose links report which legal document to open, a
 * multi-select country picker with search and removable chips, and a single-select time zone
 * picker with readable offset labels. The selected values belong to the caller: each picker reads
 * them from its parameters and proposes changes only through its onChange callback, so nothing
 * changes until the caller stores the new value. Search text and whether a list is open are kept
 * inside each picker with remember. Lists are refiltered from the current query on every
 * recomposition. Helpers at the end size a popup to a measured anchor and place it just below that
 * anchor.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.localAppTheme
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sign
import kotlinx.coroutines.delay

/**
 * When more countries than this are selected, CountryPicker shows one summary chip instead of one
 * chip per country: three selections give three chips, four give a single "4 countries" chip.
 */
private const val MAX_CHIPS = 3

/** A labelled auth/profile input field with an optional helper/error line.
 *
 *  [focus], when non-null, is attached to the inner field ‚Äî a screen that needs to
 *  drive keyboard focus passes a [FocusRequester] here instead of wrapping the
 *  field itself.
 *
 *  [onDone], when non-null, fires on the keyboard's "Done" action ‚Äî a screen's
 *  final field passes its submit lambda here. When null, the action is a plain
 *  "Next" for fields that are followed by more fields. */
@Composable
fun AccountField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    kind: FieldKind = FieldKind.TEXT,
    required: Boolean = false,
    error: String? = null,
    helper: String? = null,
    enabled: Boolean = true,
    focus: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    // Chooses between the PasswordField path and the plain OutlinedTextField path below.
    val secret = kind == FieldKind.PASSWORD || kind == FieldKind.NEW_PASSWORD
    // The asterisk appears only in the visible label; the accessibility description below uses the
    // plain label, so "Email" shows as "Email *" but is announced as "Email input".
    val labelText = if (required) "$label *" else label
    // Shared by both rendering paths below.
    val keyboardOptions = KeyboardOptions(
        keyboardType = kind.keyboard,
        imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
    )
    // The requester is attached only when one is given. A FocusRequester that is not attached to
    // any node fails on requestFocus, which is why AutoFocus catches that failure.
    val sizedModifier = Modifier.fillMaxWidth().let { if (focus != null) it.focusRequester(focus) else it }
    // Both rendering paths get this same modifier, so width, focus and semantics behave the same
    // for secret and plain fields.
    val fieldModifier = sizedModifier.semantics {
        // Expose the plain label as the accessible name of this field.
        contentDescription = "$label input"
        // password() marks the node as a password for accessibility services. It repeats the
        // secret check above.
        if (kind == FieldKind.PASSWORD || kind == FieldKind.NEW_PASSWORD) password()
    }
    // An error replaces the helper line instead of being shown next to it. With error "Too short"
    // and helper "At least 8 characters", only "Too short" appears, in error styling, because
    // isError is true.
    val helperText = error ?: helper

    if (secret) {
        // The keyboard handler receives the field's default action. When onDone is present the ime
        // action is Done and submits; otherwise it is Next and the default action moves focus
        // onward.
        PasswordField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(labelText) },
            enabled = enabled,
            isError = error != null,
            supportingText = helperText?.let { msg ->
                { Text(msg) }
            },
            keyboardOptions = keyboardOptions,
            // With no onDone the keyboard action falls back to its default (moving focus on).
            keyboardActions = KeyboardActionHandler { moveOn ->
                if (onDone != null) onDone() else moveOn()
            },
        )
    } else {
        // For CODE fields every edit keeps only the characters for which Char.isDigit is true, so
        // pasting "12a-3" stores "123". Char.isDigit also accepts non-ASCII Unicode digits. Only
        // onDone is handled here; with ImeAction.Next no handler is set, so Compose's default
        // moves focus to the next field.
        OutlinedTextField(
            value = value,
            onValueChange = { typed ->
                onValue(if (kind == FieldKind.CODE) typed.filter(Char::isDigit) else typed)
            },
            modifier = fieldModifier,
            enabled = enabled,
            label = { Text(labelText) },
            supportingText = helperText?.let { msg ->
                { Text(msg) }
            },
            isError = error != null,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { if (onDone != null) onDone() }),
        )
    }
}

/** Grabs keyboard focus once composition settles. A short delay: requesting focus
 *  synchronously on the very first frame lands on a target that isn't attached yet. */
@Composable
fun AutoFocus(focus: FocusRequester, key: Any? = Unit) {
    // A new key cancels the running effect and starts it again, so passing something like a step
    // index refocuses each time it changes. The default Unit key runs once each time this enters
    // composition.
    LaunchedEffect(key) {
        delay(50)
        // A `FocusRequester` only works against a node that's ALREADY attached --
        // requesting focus on it before the target composes throws, even after
        // the delay. Swallow that rather than crash the composition.
        runCatching { focus.requestFocus() }
    }
}

// A clickable full-width row with an optional tri-state checkbox and a label.
// Bold or selected rows use a semi-bold weight; selected rows use the primary light color.
@Composable
private fun ChoiceRow(
    text: String,
    bold: Boolean = false,
    state: ToggleableState? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Colors come from the app theme's composition local, not from MaterialTheme.
    val t = LocalAppTheme.current.tokens
    // The whole row is the click target. Rows with a checkbox get only 2dp of vertical padding,
    // while plain rows get 10dp.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = if (state != null) 2.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state != null) {
            // The checkbox gets the same onClick as the row, so tapping the box or the text has
            // the same effect. A null state means a plain row with no checkbox at all.
            TriStateCheckbox(state = state, onClick = onClick)
        }
        // A selected row uses the primary light color and semi-bold weight. A bold row that is not
        // selected keeps the normal text color.
        Text(
            text,
            color = if (selected) t.primaryLight else t.textPrimary,
            fontWeight = if (bold || selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// A removable chip; clicking it calls onDelete.
@Composable
private fun Chip(text: String, onDelete: () -> Unit) {
    // Keyed on text, so the semantics lambda stays the same instance across recompositions until
    // the label changes. It calls the two-argument chipSemantics, which sets the "selected: …"
    // description.
    val a11ySemantics = remember(text) {
        { semantics: SemanticsPropertyReceiver -> chipSemantics(text, semantics) }
    }
    // The chip is never drawn as selected, and a click anywhere on it deletes it. The ✕ is plain
    // text, not a separate button.
    InputChip(
        selected = false,
        onClick = onDelete,
        label = { ChipText(text) },
        trailingIcon = { Text("✕") },
        modifier = Modifier.semantics(properties = a11ySemantics),
    )
}

/** Turns "label — rest" into "label, rest" for speech; other text is returned as is. */
private fun chipA11yLabel(text: String): String {
    // The separator is a space, an em dash and a space.
    val rule = text.indexOf(" — ")
    // Both "not found" (-1) and a separator at index 0 return the text unchanged, so there is
    // never an empty label before the comma.
    if (rule <= 0) return text
    // "France — 12 sites" becomes "France, 12 sites"; surrounding spaces are trimmed from both
    // halves.
    return "${text.take(rule).trim()}, ${text.substring(rule + " — ".length).trim()}"
}

private fun chipSemantics(text: String, semantics: SemanticsPropertyReceiver) {
    // For the chip "France — 12 sites" this is announced as "selected: France, 12 sites".
    semantics.contentDescription = "selected: ${chipA11yLabel(text)}"
}

// Terms agreement: a checkbox with a line of linked text and an optional error.
@Composable
fun TermsAgreement(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    error: String?,
    founder: Boolean,
    onLegal: (String?) -> Unit,
) {
    val tk = LocalAppTheme.current.tokens
    val linkStyle = TextLinkStyles(SpanStyle(color = tk.primaryLight, fontWeight = FontWeight.SemiBold))
    // Each listener is remembered against onLegal, so the annotated string's links keep the same
    // listener instances until the callback itself changes.
    val openTerms = remember(onLegal) { LinkInteractionListener { onLegal("terms") } }
    val openPrivacy = remember(onLegal) { LinkInteractionListener { onLegal("privacy") } }
    // A null key opens the list of all legal documents.
    val openAll = remember(onLegal) { LinkInteractionListener { onLegal(null) } }
    val agreement = buildAnnotatedString {
        append("I agree to the ")
        withLink(LinkAnnotation.Clickable("terms", linkStyle, openTerms)) {
            append("Terms and Conditions")
        }
        append(", including the limits on liability")
        append(if (founder) ", for myself and for the business I am signing up," else ",")
        append(" and I have read the ")
        withLink(LinkAnnotation.Clickable("privacy", linkStyle, openPrivacy)) {
            append("Privacy Statement")
        }
        append(". See all ")
        withLink(LinkAnnotation.Clickable("legal", linkStyle, openAll)) {
            append("legal documents")
        }
        append(".")
    }
    Column {
        Row(verticalAlignment = Alignment.Top) {
            // Controlled checkbox: it shows whatever checked the caller passes, and a tap only
            // calls onChange. If the caller does not store the new value, the box does not change.
            Checkbox(
                checked = checked,
                onCheckedChange = onChange,
                modifier = Modifier.semantics { role = Role.Checkbox },
            )
            // The Row aligns to the top, so the 12dp top padding lines up the first text line with
            // the checkbox. The weight makes the text wrap within the width left over after the
            // checkbox.
            Text(
                agreement,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 12.dp).weight(1f),
            )
        }
        // The error line appears only when error is non-null, indented under the checkbox.
        error?.let {
            Text(it, color = tk.error, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp))
        }
    }
}

private fun countryPickerQuery(query: MutableState<String>): String = query.value

private fun setCountryPickerQuery(query: MutableState<String>, value: String) { query.value = value }

private fun countryPickerOpen(open: MutableState<Boolean>): Boolean =
    open.value

private fun setCountryPickerOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun timeZonePickerQuery(query: MutableState<String>): String = query.value

private fun setTimeZonePickerQuery(query: MutableState<String>, value: String) { query.value = value }

private fun choiceAnchorWidth(width: MutableIntState): Int = width.intValue

private fun setChoiceAnchorWidth(width: MutableIntState, value: Int) { width.intValue = value }

private fun choiceAnchorHeight(height: MutableIntState): Int = height.intValue

private fun setChoiceAnchorHeight(height: MutableIntState, value: Int) { height.intValue = value }

// Screen-reader label and autofill semantics an account field carries.
private fun SemanticsPropertyReceiver.accountFieldSemantics(label: String, kind: FieldKind) {
    contentDescription = label
    kind.content?.let { contentType = it }
}

@Composable private fun accountFieldErrorText(message: String) =
    Text(message)

@Composable private fun accountFieldLabel(shownLabel: String) =
    Text(shownLabel)

@Composable private fun accountFieldHelperText(message: String) =
    Text(message)

private fun keyboardDoneAction(onDone: (() -> Unit)?, scope: KeyboardActionScope) {
    onDone?.invoke()
}

private fun accountFieldTyped(onValue: (String) -> Unit, kind: FieldKind, typed: String) {
    onValue(if (kind == FieldKind.CODE) AccountChecks.codeInput(typed) else typed)
}

@Composable private fun accountFieldSubLabel(shownLabel: String) = Text(shownLabel)

/** Head of the country list: a "Select all" row while the search is empty, and a placeholder
 *  text when nothing matches. Returns the matches to be listed below. */
@Composable private fun countryPickerResults(needle: String, allChosen: Boolean, value: List<SignUpCountry>, onChange: (List<SignUpCountry>) -> Unit, countries: List<SignUpCountry>, matches: List<SignUpCountry>, loading: Boolean): List<SignUpCountry> {
        // The "Select all" row is tri-state: every country chosen shows On, none chosen shows Off,
        // and anything in between shows Indeterminate. Tapping it clears the selection when all
        // are chosen and otherwise selects the full countries list.
        if (needle.isEmpty()) ChoiceRow("Select all", bold = true, state = when {
            allChosen -> ToggleableState.On
            value.isEmpty() -> ToggleableState.Off
            else -> ToggleableState.Indeterminate
        }, onClick = { onChange(if (allChosen) emptyList() else countries) })
        if (matches.isEmpty()) Text(if (loading) "Loading…" else "No options", Modifier.padding(16.dp))
    return matches
}

@Composable private fun countryPickerRow(chosen: Set<String>, onChange: (List<SignUpCountry>) -> Unit, value: List<SignUpCountry>, country: SignUpCountry) {
    // Membership is checked by country code. A chosen country is filtered out, and any other
    // country is appended to the end of the current value.
    ChoiceRow(country.name, state = if (country.code in chosen) ToggleableState.On else ToggleableState.Off, onClick = {
        onChange(if (country.code in chosen) value.filter { it.code != country.code } else value + country)
    })
}

private fun countryPickerSearchFocusChanged(open: MutableState<Boolean>, state: FocusState) {
    // Focus can only open the list here; losing focus leaves open unchanged.
    if (state.isFocused) open.value = true
}

private fun SemanticsPropertyReceiver.countryPickerSearchSemantics() {
    contentDescription = "Countries you operate in"
}

private fun countryPickerSearchInputChanged(query: MutableState<String>, open: MutableState<Boolean>, text: String) {
    query.value = text
    open.value = true
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CountryPicker(
    countries: List<SignUpCountry>,
    value: List<SignUpCountry>,
    onChange: (List<SignUpCountry>) -> Unit,
    loading: Boolean,
    error: String?,
    helper: String,
) {
    // open and query live only in this composable, while the chosen countries come from value and
    // change only through onChange.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // A set of codes lets each row check membership without scanning value.
    val selected = value.map { it.code }.toSet()
    // Decided by count alone: with 10 countries loaded and 10 in value, allChosen is true; with an
    // empty countries list it is always false.
    val allChosen = countries.isNotEmpty() && value.size == countries.size
    // A blank query lists every country. Otherwise the match is a case-insensitive substring
    // anywhere in the name, so "fr" matches both "France" and "South Africa".
    val matches = countries.filter {
        query.isBlank() || it.name.contains(query, ignoreCase = true)
    }

    Column(Modifier.fillMaxWidth()) {
        // The text field edits only the search query, never the selection; chosen countries appear
        // as chips below it. The list opens on typing and follows focus, so it closes when the
        // field loses focus, while the query text is kept.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                open = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { open = it.isFocused }
                .semantics { contentDescription = "Country" },
            label = countryLabel,
            placeholder = if (value.isEmpty()) countryPlaceholder else null,
            isError = error != null,
            singleLine = true,
        )
        if (value.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Long selections collapse into a single summary chip.
                if (value.size > MAX_CHIPS) {
                    // The summary chip says "All N countries" only when allChosen is true, for
                    // example "All 10 countries" against "4 countries". Removing it clears the
                    // whole selection.
                    Chip(
                        if (allChosen) "All ${value.size} countries" else "${value.size} countries",
                        onDelete = { onChange(emptyList()) },
                    )
                } else {
                    // With at most three selections, each chip removes just its own country by
                    // code.
                    value.forEach { country ->
                        Chip(
                            country.name,
                            onDelete = { onChange(value.filter { it.code != country.code }) },
                        )
                    }
                }
            }
        }
        // Only one line is shown: the error in the error color, or else the helper text in the
        // muted color.
        Text(
            error ?: helper,
            color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The list is part of the Column, not a popup, so opening it pushes the content below it
        // downward.
        if (open) {
            // The card grows with its content up to 280dp and scrolls beyond that.
            Card(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                VerticalScrollBox {
                    // While loading, a spinner row replaces the list entirely, so no rows can be
                    // toggled until the countries arrive.
                    if (loading) {
                        Row(
                            Modifier.padding(20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Text(
                                "Loading countries…",
                                modifier = Modifier.padding(start = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // Rows are built from the filtered matches, but toggles use the full
                        // value, so selections hidden by the current search are kept.
                        CountryMatches(
                            countries = matches,
                            selected = selected,
                            value = value,
                            allChosen = allChosen,
                            onChange = onChange,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun VerticalScrollBox(content: @Composable ColumnScope.() -> Unit) {
    // A scrolling Column rather than a LazyColumn composes every row at once, which these lists
    // rely on by building rows in plain forEach loops.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(horizontalAlignment = Alignment.Start, content = content)
    }
}

@Composable
private fun CountryMatches(
    countries: List<SignUpCountry>,
    selected: Set<String>,
    value: List<SignUpCountry>,
    allChosen: Boolean,
    onChange: (List<SignUpCountry>) -> Unit,
) {
    // The empty message appears only after loading finishes; the forEach below then emits nothing.
    if (countries.isEmpty()) {
        Text(
            "No matches",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Each tap sends a new list: with value [France, Germany], tapping Germany sends [France], and
    // tapping Italy sends [France, Germany, Italy], so the order follows the order of the taps.
    countries.forEach { country ->
        ChoiceRow(
            text = country.name,
            state = when {
                // When every country is chosen, each row shows On even before the code check.
                allChosen -> ToggleableState.On
                country.code in selected -> ToggleableState.On
                else -> ToggleableState.Off
            },
            onClick = {
                onChange(if (country.code in selected) value.filter { it.code != country.code } else value + country)
            },
        )
    }
}

/**
 * Kept as top-level values so the same label and placeholder lambdas are passed to the field on
 * every recomposition.
 */
private val countryPlaceholder: @Composable () -> Unit = { Text("Search countries") }
private val countryLabel: @Composable () -> Unit = { Text("Country") }

@Composable
fun TimeZonePicker(
    value: String,
    onChange: (String) -> Unit,
    zones: List<String>,
    helper: String,
) {
    // A non-null query means the field is being edited and the zone list is shown.
    val query = remember { mutableStateOf<String?>(null) }
    // A null query is treated as blank here, so the filtered list is ready even while the list is
    // hidden.
    val lowered = zoneQuery(query).orEmpty().lowercase()
    // Matching looks at the raw zone IDs, not at the labels shown, so "york" finds
    // "America/New_York" but "UTC-5" finds nothing.
    val match = zones.filter { lowered.isBlank() || it.lowercase().contains(lowered) }

    Column(Modifier.fillMaxWidth()) {
        // The field shares the query state with this picker; it is both the search text and the
        // signal that the list is open.
        ZoneQueryField(
            value = value,
            query = query,
            modifier = Modifier,
        )
        Text(
            helper,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The list is shown exactly while the query is non-null, which happens during editing.
        if (zoneQuery(query) != null) {
            Card(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                VerticalScrollBox {
                    if (match.isEmpty()) Text("No options", Modifier.padding(16.dp))
                    // Choosing a zone reports it first and then resets the query to null. That
                    // closes the list and makes the field show the chosen zone's label again, even
                    // if it still has focus.
                    match.forEach { zone ->
                        ChoiceRow(
                            text = zoneLabel(zone),
                            selected = zone == value,
                            onClick = {
                                onChange(zone)
                                setZoneQuery(query, null)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ZoneQueryField(
    value: String,
    query: MutableState<String?>,
    modifier: Modifier,
) {
    // While editing, the field shows the typed query; otherwise it shows the readable label of the
    // stored zone.
    OutlinedTextField(
        value = if (zoneQuery(query) != null) zoneQuery(query)!! else zoneLabel(value),
        onValueChange = { zoneQueryChanged(query, it) },
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { zoneFocusChanged(query, it) }
            .semantics { contentDescription = "Time zone" },
        label = zoneFieldLabel,
        singleLine = true,
    )
}

private val zoneFieldLabel: @Composable () -> Unit = { Text("Time zone") }
/**
 * Any edit, including clearing the text, keeps the query non-null and so keeps the list open.
 */
private fun zoneQueryChanged(query: MutableState<String?>, value: String) {
    setZoneQuery(query, value)
}

private fun zoneFocusChanged(query: MutableState<String?>, focusState: FocusState) {
    // When focus arrives, an empty query is set only if none exists, so text typed earlier is not
    // wiped by a repeated focus event. The empty query opens the full list.
    if (focusState.isFocused) {
        if (zoneQuery(query) == null) setZoneQuery(query, "")
    } else {
        // Losing focus drops the typed text without calling onChange, so the stored zone stays as
        // it was.
        setZoneQuery(query, null)
    }
}

private fun zoneQuery(query: MutableState<String?>): String? {
    return query.value
}

private fun setZoneQuery(query: MutableState<String?>, value: String?) {
    query.value = value
}

/**
 * Produces labels such as "(UTC-5.0, <short name> DST) America/New_York". The ID is kept at the
 * end, and it is what the picker filters on.
 */
fun zoneLabel(zone: String): String {
    // java.util.TimeZone falls back to GMT for an ID it does not recognise, so an unknown ID still
    // gets a label.
    val timezone = TimeZone.getTimeZone(zone)
    // This is true for a zone that uses daylight time at all, whatever the current date.
    val daylight = timezone.observesDaylightTime()
    val dstName = if (daylight) "DST" else "standard time"
    // The raw offset is the standard-time offset in milliseconds and leaves out daylight saving;
    // 19800000 ms / 3600000 gives 5.5.
    val hours = timezone.getRawOffset().toDouble() / 3600000.0
    // Rounds to two decimals, so 20700000 ms gives 5.75 and whole hours keep one decimal, as in
    // 5.0.
    val fractionalHours = (hours * 100.0).roundToLong().toDouble() / 100.0
    // Zero has sign 0.0 and takes "+", giving "UTC+0.0".
    val sign = if (fractionalHours.sign < 0) "-" else "+"
    val absHours = abs(fractionalHours)
    // The number is printed as a Double: -18000000 ms gives "UTC-5.0" and 19800000 ms gives
    // "UTC+5.5", not hours and minutes.
    val offsetText = "UTC${sign}${absHours}"
    // The short style is asked for. Passing the DST flag picks the daylight-time name
    // for zones that observe it.
    val displayName = timezone.getDisplayName(
        daylight,
        TimeZone.SHORT,
        java.util.Locale.getDefault(),
    )
    // The DST word follows the same flag used to choose the display name, while the offset is
    // always the standard one.
    return "($offsetText, $displayName $dstName) $zone"
}

// This part of the file holds the anchored choice popup helpers, the chip label
// and the terms agreement semantics. It relies on these members declared elsewhere in the class:
//   private fun choiceAnchorWidth(width: MutableIntState): Int
//   private fun setChoiceAnchorWidth(width: MutableIntState, value: Int)
//   private fun choiceAnchorHeight(height: MutableIntState): Int
//   private fun setChoiceAnchorHeight(height: MutableIntState, value: Int)

// Records the measured anchor size so the popup can match its width and sit below it.
private fun captureAnchorSize(
    widthState: MutableIntState,
    heightState: MutableIntState,
    coordinates: LayoutCoordinates,
) {
    // LayoutCoordinates.size is in pixels, so both values are stored as pixels and converted only
    // where dp are needed.
    val width = coordinates.size.width
    val height = coordinates.size.height
    setChoiceAnchorWidth(widthState, width)
    setChoiceAnchorHeight(heightState, height)
}

/**
 * Items are passed without keys, so rows are identified by their position in the list.
 */
private fun LazyListScope.rowItems(items: List<String>, row: @Composable (String) -> Unit) {
    items(items) { item -> row(item) }
}

@Composable
private fun ChoiceAnchorList(
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    Column {
        // popup is called inside the Column, so anything it emits appears above the list, and the
        // strings it returns become the rows.
        val items = popup()
        // The lazy list scrolls after 300dp instead of growing without limit.
        LazyColumn(
            modifier = Modifier
                .heightIn(max = 300.dp),
        ) { rowItems(items, row) }
    }
}

@Composable
private fun ChoiceAnchorSurface(
    density: Density,
    width: androidx.compose.runtime.MutableIntState,
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    val tokens = localAppTheme.current.tokens
    // The stored anchor width is in pixels and is converted to dp with the given density, so the
    // popup is exactly as wide as its anchor.
    val widthDp = with(density) { choiceAnchorWidth(width).toDp() }
    Surface(
        modifier = Modifier.width(widthDp),
        shape = RoundedCornerShape(8.dp),
        color = tokens.bgPaper,
        contentColor = tokens.textPrimary,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, tokens.divider),
    ) { ChoiceAnchorList(popup, row) }
}

@Composable
private fun ChoiceAnchorPopup(
    onDismiss: () -> Unit,
    height: androidx.compose.runtime.MutableIntState,
    density: Density,
    width: androidx.compose.runtime.MutableIntState,
    popup: @Composable () -> List<String>,
    row: @Composable (String) -> Unit,
) {
    // Pushing the popup down by the anchor's measured height in pixels places its top edge at the
    // anchor's bottom edge.
    val popupOffset = IntOffset(0, choiceAnchorHeight(height))
    // The popup does not take focus, so a text field used as the anchor keeps the keyboard while
    // the choices are shown.
    Popup(offset = popupOffset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = false)) {
        ChoiceAnchorSurface(density, width, popup, row)
    }
}

private fun SemanticsPropertyReceiver.chipSemantics(text: String) {
    contentDescription = "$text: remove"
}

@Composable
private fun ChipText(text: String) {
    Text(text)
}

private fun SemanticsPropertyReceiver.termsSemantics() {
    contentDescription = "I agree to the Terms and Conditions"
}

// The current stored zone is always selectable even if the zone list lacks it; the list is then sorted.
fun zonesWith(zones: List<String>, current: String): List<String> =
    if (current.isNotEmpty() && current !in zones) (zones + current).sorted() else zones
