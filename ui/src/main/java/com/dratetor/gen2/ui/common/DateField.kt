package com.dratetor.gen2.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.format.wallClock
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.messages.fieldError
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.datetime.LocalDate

/** The typed-date field's accessible name. */
const val TYPED_DATE = "Date as yyyy-mm-dd"

/** The typed-time field's accessible name. */
const val TYPED_TIME = "Time as hh:mm"

/**
 * 24 h × 60 min × 60 s × 1000 ms. The 2nd of January 1970 starts at 86_400_000.
 */
private const val DAY_MILLIS = 86_400_000L

/** The leading calendar day of a stored value: a date, the date part of an instant. */
private val STORED_DAY = Regex("^(\\d{4})-(\\d{2})-(\\d{2})")

/** The clock part of a HH:mm value, date parts ignored. */
private val STORED_TIME = Regex("(?:^|[T ])(\\d{1,2}):(\\d{2})(?::\\d{2}(?:\\.\\d+)?)?$")

/** What the typed date steps accept, the stored day's own shape. */
private val TYPED_DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/** What the typed time step accepts: one or two digits for the hour, two for the minute. */
private val TYPED_CLOCK = Regex("^(\\d{1,2}):(\\d{2})$")

/** The picker's width. */
private val PICKER_WIDTH = 360.dp

/** The calendar icon of the date and datetime fields. */
val CalendarIcon = lucide("calendar") {
	path("M8 2v4")
	path("M16 2v4")
	path("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z")
	path("M3 10h18")
}

/** The clock glyph behind the time control. */
private val ClockIcon = lucide("clock") {
	circle(12f, 12f, 10f)
	path("M12 6v6l4 2")
}

/** The day typed into a field: yyyy-mm-dd, a real calendar day, else null. */
fun typedDay(text: String): LocalDate? {
	val value = text.trim()
	if (!TYPED_DAY.matches(value)) return null
	// The regex fixes the shape first. Parsing then rejects days that do not exist, so 2023-02-30
	// gives null rather than throwing.
	return runCatching { LocalDate.parse(value) }.getOrNull()
}

/** The clock typed into a field, hour 0-23, minute 0-59, else null. */
fun typedTime(text: String): Pair<Int, Int>? {
	// The text is trimmed first, so " 7:05 " reads as 7 to 5. An hour of 24 or a minute of 60
	// gives null.
	val time = TYPED_CLOCK.matchEntire(text.trim()) ?: return null
	return clock(time.groupValues[1], time.groupValues[2])
}

/** The day leading a stored value. */
fun storedDay(value: String): LocalDate? = STORED_DAY.find(value.trim())?.let { typedDay(it.value) }

/** The clock within a stored value, date parts ignored. */
fun storedTime(value: String): Pair<Int, Int>? =
	STORED_TIME.find(value.trim())?.let { clock(it.groupValues[1], it.groupValues[2]) }

/**
 * Both regexes allow at most four digits here, so the parse cannot overflow. Only the range check
 * can fail.
 */
private fun clock(hour: String, minute: String): Pair<Int, Int>? {
	val h = hour.toIntOrNull() ?: return null
	val m = minute.toIntOrNull() ?: return null
	return if (h !in 0..23 || m !in 0..59) null else h to m
}

/**
 * Each part is padded to two digits: 7 to 5 gives "07:05".
 */
fun hhmm(time: Pair<Int, Int>): String = "${time.first.pad()}:${time.second.pad()}"

private fun Int.pad(): String = toString().padStart(2, '0')

/**
 * The stored value as the field shows it: the day for a date, the day and clock for a datetime,
 * hours and minutes for a time; anything unreadable shows as stored.
 */
fun dateFieldText(value: String, kind: DateKind): String {
	val stored = value.trim()
	// An empty or blank value shows as empty, never as the placeholder text "as stored".
	if (stored.isEmpty()) return ""
	val day = storedDay(stored)
	val time = storedTime(stored)
	return when (kind) {
		DateKind.DATE -> day?.toString() ?: stored
		DateKind.DATETIME -> when {
			// A datetime missing its clock shows just the day. One missing its day shows the
			// stored text unchanged.
			day == null || time == null -> day?.toString() ?: stored
			else -> "${day} ${hhmm(time)}"
		}
		// A time field shows the stored clock as hh:mm, or the stored text when no clock reads
		// from it.
		DateKind.TIME -> time?.let(::hhmm) ?: stored
	}
}

/** The stored form of the chosen calendar day and clock, for the kind. */
fun dateFieldValue(kind: DateKind, day: LocalDate?, time: Pair<Int, Int>?): String = when (kind) {
	DateKind.DATE -> day?.toString().orEmpty()
	// A datetime with a day but no clock stores midnight, e.g. 2024-03-05T00:00. Without a day it
	// stores nothing.
	DateKind.DATETIME -> if (day == null) "" else "${day}T${hhmm(time ?: 0 to 0)}"
	DateKind.TIME -> time?.let(::hhmm).orEmpty()
}

/** The UTC day start of the day, the form the date picker reads selections in. */
fun utcMillisOf(day: LocalDate): Long = day.toEpochDays() * DAY_MILLIS

/** Which day a picker selection read as a UTC day start names. */
fun dayOfUtcMillis(millis: Long): LocalDate = LocalDate.fromEpochDays(millis.floorDiv(DAY_MILLIS))

/**
 * A read-only date, datetime or time field: clicking it or its shortcut opens a picker dialog,
 * and the picked value goes to [onValue].
 */
@Composable
fun DateField(
	label: String,
	value: String,
	onValue: (String) -> Unit,
	kind: DateKind,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	error: String? = null,
	/** The helper text below the field: shown while no error says more. */
	note: String? = null,
	/** The shortcut role of the field. */
	role: ShortcutRole? = ShortcutRole.FIELD,
	required: Boolean = false,
	/** May the picker clear the field; a required field cannot empty itself. */
	clearable: Boolean = !required,
	/** Whether the field shows its label. */
	showLabel: Boolean = true,
	textStyle: TextStyle? = null,
	/** The field's accessible name (defaults to the label). */
	name: String = label,
	/** Where an empty picker opens its clock; the current time when unset. */
	startTime: Pair<Int, Int>? = null,
) {
	var open by remember { mutableStateOf(false) }
	/** The field keeps its trailing icon while it is wide enough for it. */
	var wide by remember { mutableStateOf(true) }
	val density = LocalDensity.current
	/** What the field shows for the stored value. */
	val shown = dateFieldText(value, kind)
	// The trailing icon is dropped while the field is narrower than the kind's icon room, measured
	// in dp.
	Box(
		modifier = modifier.onSizeChanged { wide = with(density) { it.width.toDp() >= kind.iconRoom } },
	) {
		// Edits are ignored: the value only changes through the picker.
		val input = rememberOwnedText(shown) { }
		OutlinedTextField(
			state = input.state,
			// Never focused: the shortcut and the click are the ways in.
			modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false }.semantics { contentDescription = name },
			enabled = enabled,
			readOnly = true,
			textStyle = textStyle ?: LocalTextStyle.current,
			labelPosition = if (enabled) hintLabel else TextFieldLabelPosition.Attached(),
			label = if (showLabel) {
				{ Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1) }
			} else null,
			placeholder = if (enabled) {
				{ BoxHint(kind.hint) }
			} else null,
			trailingIcon = if (wide) {
				{ Icon(if (kind == DateKind.TIME) ClockIcon else CalendarIcon, null, Modifier.size(20.dp)) }
			} else null,
			supportingText = when {
				error != null -> {
					{
						// The error names its field, before the reason.
						ShownError(fieldError(label, error))
						Text(error)
					}
				}
				note != null -> ({ Text(note) })
				else -> null
			},
			isError = error != null,
			lineLimits = TextFieldLineLimits.SingleLine,
		)
		// An overlay over the whole field opens the picker.
		Box(
			Modifier
				.matchParentSize()
				.semantics { contentDescription = name }
				.then(if (enabled) Modifier.clickable { open = true } else Modifier)
				.shortcut({ open = true }, role, required, enabled),
		)
	}
	// The dialog is only composed while open, so its remembered step and picked day start again
	// from the stored value at each opening.
	if (open) DatePickerDialog(
		kind,
		name,
		value,
		clearable,
		startTime,
		onValue = {
			open = false
			onValue(it)
		},
		onClose = { open = false },
	)
}

/**
 * The picker dialog: a calendar step, followed by a clock step for a datetime; a time field
 * opens on the clock.
 */
@Composable
private fun DatePickerDialog(
	kind: DateKind,
	title: String,
	value: String,
	clearable: Boolean,
	startTime: Pair<Int, Int>?,
	onValue: (String) -> Unit,
	onClose: () -> Unit,
) {
	/** The picked day the clock continues from; null while the calendar has not chosen one. */
	var picked by remember { mutableStateOf(storedDay(value)) }
	/** The clock is the datetime's second step and the time field's whole dialog. */
	var clock by remember { mutableStateOf(kind == DateKind.TIME) }
	// Clear is only offered when the field may be emptied and holds something to empty.
	val clear = if (clearable && value.isNotBlank()) {
		{ onValue("") }
	} else null
	// The platform's dialog width is turned off so the steps' fixed 360 dp width applies.
	Dialog(
		onDismissRequest = onClose,
		properties = DialogProperties(usePlatformDefaultWidth = false),
	) {
		CoversPage()
		ShortcutLayer {
			Surface(
				modifier = Modifier.padding(8.dp),
				shape = DatePickerDefaults.shape,
				color = DatePickerDefaults.colors().containerColor,
				tonalElevation = DatePickerDefaults.TonalElevation,
			) {
				// The clock starts from the stored time, then startTime, then the current wall
				// clock.
				if (!clock) {
					CalendarStep(
						title,
						picked,
						confirmLabel = if (kind == DateKind.DATETIME) "Next" else "OK",
						clear,
						onClose,
						onDay = {
							if (kind == DateKind.DATETIME) {
								// The day is kept before switching steps, so the clock title and
								// the stored datetime both carry it.
								picked = it
								clock = true
							} else onValue(dateFieldValue(kind, it, null))
						},
					)
				} else ClockStep(
					picked?.let { "$title \u00b7 $it" } ?: title,
					initial = storedTime(value) ?: startTime ?: with(wallClock(nowMillis(), "")) { hour to minute },
					// The datetime's clock step returns to the calendar.
					onBack = if (kind == DateKind.DATETIME) {
						{
							// The day stays picked, and the calendar step is composed afresh with
							// it as its initial day. Going back therefore reopens on the chosen
							// day.
							clock = false
						}
					} else null,
					onClear = if (kind == DateKind.TIME) clear else null,
					onCancel = onClose,
					onTime = { onValue(dateFieldValue(kind, picked, it)) },
				)
			}
		}
	}
}

/**
 * The calendar step: the date picker with a typed date field as its headline. Picking a day
 * rewrites the typed text; a typed day within the picker's years selects and shows it.
 */
@Composable
private fun CalendarStep(
	title: String,
	initial: LocalDate?,
	confirmLabel: String,
	onClear: (() -> Unit)?,
	onCancel: () -> Unit,
	onDay: (LocalDate) -> Unit,
) {
	// The picker selects by UTC day starts.
	val range = DatePickerDefaults.YearRange
	// A stored day outside the picker's years is not preselected, but the typed field below still
	// starts with it.
	val state = rememberDatePickerState(initialSelectedDateMillis = initial?.takeIf { it.year in range }?.let(::utcMillisOf))
	/** The date as typed, kept across keystrokes. */
	var typed by remember { mutableStateOf(initial?.toString().orEmpty()) }
	/** What the typed date reads as; null while unfinished. */
	val typedValue = typedDay(typed)
	val selected = state.selectedDateMillis
	LaunchedEffect(selected) {
		// Only rewrites the text when the selection names a different day than it reads as. A day
		// chosen by typing is left as typed, and so is the initial day on first composition.
		selected?.let { if (typedDay(typed) != dayOfUtcMillis(it)) typed = dayOfUtcMillis(it).toString() }
	}
	/** Confirms the typed day, once it reads as one. */
	val submit = { if (typedValue != null) onDay(typedValue) }
	// The width is fixed, and scrolling keeps the buttons reachable when the window is shorter
	// than the picker.
	Column(Modifier.requiredWidth(PICKER_WIDTH).verticalScroll(rememberScrollState())) {
		DatePicker(
			state = state,
			title = { StepTitle(title, Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp)) },
			// The headline band carries the typed date field.
			headline = {
				TypedBox(
					TYPED_DATE,
					"Date",
					DateKind.DATE.hint,
					typed,
					problem = if (typed.isNotBlank() && typedValue == null) "A date: ${DateKind.DATE.hint}." else null,
					onText = { text ->
						typed = text
						typedDay(text)?.takeIf { it.year in state.yearRange }?.let { day ->
							val millis = utcMillisOf(day)
							state.selectedDateMillis = millis
							// The displayed month moves with the selection, so a typed day in
							// another month scrolls the calendar to it.
							state.displayedMonthMillis = millis
						}
					},
					onEnter = submit,
					modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
				)
			},
			showModeToggle = false,
		)
		// Confirm uses the typed day, not the calendar selection. Picking a day rewrites the text,
		// so both agree whenever the text reads as a day.
		StepButtons(onClear, onBack = null, onCancel, confirmLabel, canConfirm = typedValue != null, confirm = submit)
	}
}

/**
 * The clock step: the title, the typed 24-hour field and the dial. A typed time rebuilds the
 * dial at that time; turning the dial rewrites the typed text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClockStep(
	title: String,
	initial: Pair<Int, Int>,
	onBack: (() -> Unit)?,
	onClear: (() -> Unit)?,
	onCancel: () -> Unit,
	onTime: (Pair<Int, Int>) -> Unit,
) {
	/** The time as typed, kept across keystrokes. */
	var typed by remember { mutableStateOf(hhmm(initial)) }
	/** What the typed time reads as; null while unfinished. */
	val typedValue = typedTime(typed)
	/** The time the dial starts from, and a counter that rebuilds the dial when typing sets it. */
	var dialTime by remember { mutableStateOf(initial) }
	var dialMade by remember { mutableIntStateOf(0) }
	/** Confirms the typed time, once it reads as one. */
	val submit = { if (typedValue != null) onTime(typedValue) }
	// The same fixed width as the calendar, so switching steps does not resize the dialog.
	Column(Modifier.requiredWidth(PICKER_WIDTH).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
		StepTitle(title, Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 12.dp))
		TypedBox(
			TYPED_TIME,
			"Time",
			DateKind.TIME.hint,
			typed,
			problem = if (typed.isNotBlank() && typedValue == null) "A time: ${DateKind.TIME.hint}, 00:00 to 23:59." else null,
			onText = { text ->
				typed = text
				typedTime(text)?.let { time ->
					dialTime = time
					// Each readable typed time bumps the counter, even one equal to the dial's,
					// rebuilding the dial.
					dialMade = dialMade + 1
				}
			},
			onEnter = submit,
			modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
		)
		// rememberTimePickerState reads its initial hour and minute only once, so bumping dialMade
		// discards the old dial state and builds a new one at dialTime. Turning the dial keeps the
		// same state.
		key(dialMade) {
			val time = rememberTimePickerState(initialHour = dialTime.first, initialMinute = dialTime.second, is24Hour = true)
			val dialed = time.hour to time.minute
			LaunchedEffect(dialed) {
				// Only rewrites the text when it reads as a different time, so typing "7:05" is
				// not reformatted to "07:05" under the cursor. A new dial also leaves text that
				// already matches untouched.
				if (typedTime(typed) != dialed) typed = hhmm(dialed)
			}
			TimePicker(time, layoutType = TimePickerLayoutType.Vertical)
		}
		// OK stays disabled until the text reads as a time within 00:00 to 23:59.
		StepButtons(onClear, onBack, onCancel, "OK", canConfirm = typedValue != null, confirm = submit)
	}
}

/** A step title on one line, ellipsized. */
@Composable
private fun StepTitle(text: String, modifier: Modifier) {
	Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A step's typed field; Enter submits the step. */
@Composable
private fun TypedBox(
	name: String,
	label: String,
	hint: String,
	text: String,
	problem: String?,
	onText: (String) -> Unit,
	onEnter: () -> Unit,
	modifier: Modifier,
) {
	OutlinedTextField(
		text,
		onText,
		modifier = modifier.fillMaxWidth().semantics { contentDescription = name }.onPreviewKeyEvent {
			// Enter on the hardware keyboard submits the step.
			if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
				onEnter()
				// Consuming the key keeps Enter from reaching the field or an outer shortcut after
				// the step has submitted.
				true
			} else {
				// Other keys go on to the field for typing.
				false
			}
		}.shortcut(role = ShortcutRole.TEXT, textEntry = true),
		label = { Text(label) },
		placeholder = { Text(hint) },
		supportingText = problem?.let { { Text(it) } },
		isError = problem != null,
		keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
		keyboardActions = KeyboardActions(onDone = { onEnter() }),
		singleLine = true,
	)
}

/** The step's actions: clear and back on the left, cancel and confirm on the right. */
@Composable
private fun StepButtons(
	onClear: (() -> Unit)?,
	onBack: (() -> Unit)?,
	onCancel: () -> Unit,
	confirmLabel: String,
	canConfirm: Boolean,
	confirm: () -> Unit,
) {
	Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
		onClear?.let { TextButton(it, Modifier.shortcut(it)) { Text("Clear") } }
		onBack?.let { TextButton(it, Modifier.shortcut(it)) { Text("Back") } }
		// The spacer takes the free width, pushing cancel and confirm to the right edge.
		Spacer(Modifier.weight(1f))
		TextButton(onCancel, Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
		// The confirm shortcut is disabled alongside the button, so it cannot submit an unreadable
		// text.
		TextButton(confirm, Modifier.shortcut(confirm, enabled = canConfirm), enabled = canConfirm) { Text(confirmLabel) }
	}
}
