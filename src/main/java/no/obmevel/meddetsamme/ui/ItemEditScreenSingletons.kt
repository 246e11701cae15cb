/*
 * Fixed Norwegian labels and the back icon for the item edit screen, each wrapped in its own
 * parameterless composable so it can be passed straight into an icon, button or dialog slot.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import no.obmevel.meddetsamme.R

// — Singleton lambdas —

@Composable
internal fun BackIcon() {
    // The second argument is the content description that accessibility services read aloud.
    Icon(painterResource(R.drawable.ic_back), "Tilbake")
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ShowFelleskatalogenButtonText() {
    Text("Slå opp i Felleskatalogen ↗")
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.SaveButtonText() {
    Text("Lagre")
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.DeleteItemButtonText() {
    // Uses the theme's error colour to mark deletion as destructive.
    Text("Slett vare", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun ItemInUseText() {
    Text("Varen er i bruk")
}

@Composable
private fun ItemInUseDetailText() {
    Text("En medisin bruker denne varen. Slett eller avslutt medisinen først.")
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.OkButtonText() {
    Text("OK")
}

@Composable
private fun CannotUndoText() {
    Text("Dette kan ikke angres.")
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.DeleteButtonText() {
    // Uses the same error colour as the delete-item label, so both deletion labels look alike.
    Text("Slett", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.CancelButtonText() {
    Text("Avbryt")
}
