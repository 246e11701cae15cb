/*
 * A medication item editor built on Compose, with most fields bound straight to an ItemFormState.
 * Typing a name cancels the previous search and launches a new one on the IO dispatcher. That
 * search receives the query and a shared results state, and the UI renders up to six hits from
 * that state as tappable suggestions. Picking a suggestion copies its fields into the form state.
 * The lookup tables and helpers above the composables map a MedForm to a label, a default unit and
 * an icon, and map FEST form text to a MedForm.
 */
package no.obmevel.meddetsamme.ui

import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.time.LocalDate
import no.obmevel.meddetsamme.R
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.domain.ScheduleText
import no.obmevel.meddetsamme.fest.FestEntry
import no.obmevel.meddetsamme.fest.FestRepository

/**
 * FormDropdown looks up every MedForm entry here with getValue, so a constant without a label
 * throws NoSuchElementException as soon as the menu opens.
 */
internal val FORM_LABELS = mapOf(
    MedForm.TABLET to "Tablett",
    MedForm.CAPSULE to "Kapsel",
    MedForm.LIQUID to "Flytende",
    MedForm.INJECTION to "Injeksjon",
    MedForm.DROPS to "Dråper",
    MedForm.SPRAY to "Spray",
    MedForm.OTHER to "Annet",
)

internal val DEFAULT_UNIT = mapOf(
    MedForm.TABLET to "tablett",
    MedForm.CAPSULE to "kapsel",
    MedForm.LIQUID to "ml",
    MedForm.INJECTION to "ml",
    MedForm.DROPS to "dråper",
    MedForm.SPRAY to "doser",
    MedForm.OTHER to "dose",
)

/** Maps a FEST form string (Norwegian) to a MedForm. */
internal fun guessForm(festForm: String): MedForm = when {
    // The first match wins, so branch order decides overlaps. For example, "Injeksjonsvæske,
    // oppløsning" hits the oppløsning branch before inj and becomes LIQUID. Likewise "Øyedråper,
    // oppløsning" becomes LIQUID, not DROPS.
    festForm.lowercase().contains("tablett") -> MedForm.TABLET
    festForm.lowercase().contains("kapsel") -> MedForm.CAPSULE
    festForm.lowercase().contains("mikst") -> MedForm.LIQUID
    festForm.lowercase().contains("oppløsning") -> MedForm.LIQUID
    festForm.lowercase().contains("inj") -> MedForm.INJECTION
    festForm.lowercase().contains("dråp") -> MedForm.DROPS
    festForm.lowercase().contains("spray") -> MedForm.SPRAY
    else -> MedForm.OTHER
}

/**
 * Accepts a decimal comma, so " 2,5 " becomes 2.5. It returns null for blank text and for mixed
 * separators such as "1,000.5", which becomes "1.000.5".
 */
internal fun parseAmount(s: String): Double? =
    s.trim().replace(',', '.').toDoubleOrNull()

/**
 * An exhaustive when over MedForm, so a new constant fails to compile until it has an icon here.
 */
@DrawableRes
internal fun iconForForm(form: MedForm): Int = when (form) {
    MedForm.TABLET -> R.drawable.ic_form_tablet
    MedForm.CAPSULE -> R.drawable.ic_form_capsule
    MedForm.LIQUID -> R.drawable.ic_form_liquid
    MedForm.INJECTION -> R.drawable.ic_form_injection
    MedForm.DROPS -> R.drawable.ic_form_drops
    MedForm.SPRAY -> R.drawable.ic_form_spray
    MedForm.OTHER -> R.drawable.ic_form_other
}

@Composable
internal fun FormAvatar(form: MedForm) {
    // A 40 dp circle in primary-container colours with a 22 dp icon. The icon has a null content
    // description, so screen readers skip it.
    Surface(
        modifier = Modifier.size(40.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(iconForForm(form)),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/** Builds a view intent for a Felleskatalogen search on a medication name. */
internal fun felleskatalogenIntent(name: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://www.felleskatalogen.no/medisin/sok?sokord=" +
            URLEncoder.encode(name.trim(), "UTF-8")
    ))

@Composable
internal fun InventoryItemForm(state: ItemFormState) {
    // This scope ends with the composition, which also cancels any search still running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered without keys, so one repository instance survives recompositions.
    val festRepo = remember { FestRepository(context) }
    // The MutableState object itself is kept so the background search can write into it. The
    // delegated var on the next line reads the same state for rendering.
    val festResultsState = remember { mutableStateOf<List<FestEntry>>(emptyList()) }
    var festResults by festResultsState
    // True until the user types, and again after a FEST suggestion is picked;
    // hides the suggestion list.
    var nameSelected by remember { mutableStateOf(true) }
    // The running search, cancelled by the next keystroke so an older query's hits never land last.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each keystroke, even one that empties the field, stores the name, reveals suggestions,
        // cancels the prior job and starts a new one. Starting the new job after the cancel keeps
        // at most one search active.
        OutlinedTextField(
            value = state.name,
            onValueChange = { q ->
                state.name = q; nameSelected = false
                searchJob?.cancel()
                searchJob = scope.launch(Dispatchers.IO) { searchSuggestions(festRepo, q, festResultsState) }
            },
            label = { Text("Navn") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // After a pick, nameSelected stays true until the next keystroke. Any results a late
        // search writes stay hidden until then.
        if (!nameSelected && festResults.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()
                .semantics { contentDescription = "Forslag fra FEST" }) {
                Column {
                    // Shows at most six entries. The label is trimmed, so an entry with an empty
                    // strength shows just its name without a trailing space.
                    festResults.take(6).forEach { e ->
                        val spelling = "${e.name} ${e.strength}".trim()
                        Text(
                            text = spelling,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // Name, strength, form and atc are always overwritten. Unit
                                    // changes only when the entry has a nonblank one, and package
                                    // size only when it is non-null. The form is set directly
                                    // here, so the default-unit swap from the dropdown does not
                                    // run.
                                    state.name = e.name
                                    state.strength = e.strength
                                    if (e.unit.isNotBlank()) state.unit = e.unit
                                    state.form = guessForm(e.form)
                                    state.atc = e.atc
                                    e.packageSize?.let { state.packageSize = ScheduleText.amountText(it, "").trim() }
                                    // Emptying the results and marking the name as chosen both
                                    // hide the card.
                                    festResults = emptyList()
                                    nameSelected = true
                                }
                                .padding(12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
        // Weight 1 on each field splits the row evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = state.strength, onValueChange = { state.strength = it },
                label = { Text("Styrke") }, singleLine = true, modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.unit, onValueChange = { state.unit = it },
                label = { Text("Enhet") }, singleLine = true, modifier = Modifier.weight(1f),
            )
        }
        // Form dropdown
        FormDropdown(state.form) { f ->
            // Only swap the unit when it still matches the previous form's
            // default — otherwise keep what the user typed.
            if (state.unit.isBlank() || state.unit == DEFAULT_UNIT[state.form]) {
                state.unit = DEFAULT_UNIT.getValue(f)
            }
            state.form = f
        }
        // Stock, package size and lead days are kept as the raw typed strings. Nothing here checks
        // that they are numbers.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = state.stock, onValueChange = { state.stock = it },
                label = { Text("På lager") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.packageSize, onValueChange = { state.packageSize = it },
                label = { Text("Pakkestørrelse") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.leadDays, onValueChange = { state.leadDays = it },
                label = { Text("Varsel, dager") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
        }
        // e-resept expiry date picker.
        RxExpiryField(state.rxExpiry) { state.rxExpiry = it }
        // Also stored as raw text, like the fields above.
        OutlinedTextField(
            value = state.refills, onValueChange = { state.refills = it },
            label = { Text("Mengde per nullstilling") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while the state holds an error message.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormDropdown(value: MedForm, onChange: (MedForm) -> Unit) {
    // Local to this dropdown; only the menu callbacks open or close it.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field is read-only and anchored as PrimaryNotEditable, so a tap toggles the menu
        // instead of opening a keyboard.
        OutlinedTextField(
            value = FORM_LABELS.getValue(value),
            onValueChange = {}, readOnly = true,
            label = { Text("Form") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One item per MedForm in declaration order. A click reports the choice and then
            // closes the menu.
            MedForm.entries.forEach { f ->
                DropdownMenuItem(
                    text = { Text(FORM_LABELS.getValue(f)) },
                    onClick = { onChange(f); expanded = false },
                )
            }
        }
    }
}

/** e-resept expiry field: tapping opens an M3 DatePicker; a clear button
 *  lets the user back out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RxExpiryField(date: LocalDate?, onChange: (LocalDate?) -> Unit) {
    // Controls whether the date dialog is shown; both the field and the Velg button set it.
    var showDialog by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the date in LocalDate's ISO text, or an empty string when it is null.
        OutlinedTextField(
            value = date?.toString() ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text("e-resept utløper (valgfritt)") },
            modifier = Modifier.weight(1f).clickable { showDialog = true },
        )
        TextButton(onClick = { showDialog = true }) { Text("Velg") }
        // Appears only while a date is set and clears it by passing null.
        if (date != null) TextButton(onClick = { onChange(null) }) { Text("Tøm") }
    }
    // The picker state is created only while the dialog is shown, so each opening starts from the
    // current date.
    if (showDialog) {
        // Converts epoch days to UTC-midnight milliseconds, so epoch day 1 becomes 86,400,000.
        // Dividing by the same factor on confirm maps the value back to the same day.
        val state = rememberDatePickerState(initialSelectedDateMillis = date?.toEpochDay()?.times(86_400_000L))
        // OK with nothing selected closes the dialog without changing the date, and Avbryt or
        // dismissing also leave it unchanged.
        DatePickerDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(LocalDate.ofEpochDay(it / 86_400_000L)) }
                    showDialog = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Avbryt") } },
        ) { DatePicker(state = state) }
    }
}
