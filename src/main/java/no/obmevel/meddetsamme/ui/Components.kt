/*
 * Shared Compose UI pieces for dose statuses and passphrase entry. A DoseStatus extension gives
 * each status a Norwegian display label, which the badge composable shows on a surface colored per
 * status from the Material color scheme. The passphrase dialog keeps its text fields in remembered
 * state and passes the entered text to the caller only through the OK button.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import no.obmevel.meddetsamme.data.DoseStatus

val DoseStatus.label: String
    get() = when (this) {
        DoseStatus.TAKEN -> "Tatt"
        DoseStatus.SKIPPED -> "Hoppet over"
        DoseStatus.SNOOZED -> "Utsatt"
        DoseStatus.PENDING -> "Venter"
    }

/** Dialog som ber om en passfrase. [onConfirm] får passfrasen som CharArray (wipebar). */
@Composable
fun PassphraseDialog(
    title: String,
    text: String,
    allowEmpty: Boolean,
    requireConfirmation: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit,
) {
    // Both fields start empty and are remembered, so typed text survives recomposition but is lost
    // once the dialog leaves composition.
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Recomputed on each recomposition and always false when confirmation is off, so the hidden
    // second field never blocks OK. Example: with confirmation on, pass "abc" and confirm "ab"
    // give true.
    val mismatch = requireConfirmation && pass != confirm

    // OK is enabled only when the passphrase is non-empty (or allowEmpty is set) and there is no
    // mismatch. onConfirm gets a new CharArray copied from the String held in state, and this
    // dialog does not close itself after OK; that is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text)
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    label = { Text("Passordfrase") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // When this is true, the second field shows the error state and message while the
                // entries differ.
                if (requireConfirmation) {
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text("Bekreft passordfrase") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        isError = mismatch,
                        supportingText = { if (mismatch) Text("Passordfrasene er ikke like") },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(pass.toCharArray()) },
                enabled = (allowEmpty || pass.isNotEmpty()) && !mismatch,
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}

@Composable
fun DoseStatusBadge(status: DoseStatus) {
    val colors = MaterialTheme.colorScheme
    // Each status maps to a background and content color pair from the current theme, so badges
    // follow whichever color scheme is active.
    val (bg, fg) = when (status) {
        DoseStatus.TAKEN -> colors.primary to colors.onPrimary
        DoseStatus.SKIPPED -> colors.surfaceVariant to colors.onSurfaceVariant
        DoseStatus.SNOOZED -> colors.tertiaryContainer to colors.onTertiaryContainer
        DoseStatus.PENDING -> colors.secondaryContainer to colors.onSecondaryContainer
    }
    // contentColor sets the local content color, so the Text inside picks up fg without passing a
    // color of its own.
    Surface(color = bg, contentColor = fg, shape = MaterialTheme.shapes.small) {
        Text(
            status.label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
