/*
 * Renders the doctor's summary PDF once when the screen enters composition and shows progress, an
 * error, or the finished file's name and size. The file and failure states drive both the body and
 * the top bar: the share action appears only after a file exists, and it starts an activity with
 * the renderer's share intent for that file. The back button pops the navigation stack.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.pdf.DoctorSummaryPdf

/** Builds the doctor's PDF and offers to share it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryPreviewScreen(nav: Nav) {
    val ctx = LocalContext.current
    val pdf = remember { DoctorSummaryPdf(ctx) }
    var file by remember { mutableStateOf<File?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the render starts once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        try {
            // Only the blocking render runs on the IO dispatcher; withContext then returns to the
            // effect's own context, so the write to file happens there.
            file = withContext(Dispatchers.IO) { pdf.render() }
        } catch (e: Exception) {
            // A render that throws leaves file null, so the share action never appears and the
            // body shows this message.
            failure = "Kunne ikke lage PDF: ${e.message}"
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = SummaryPreviewScreenSingletons.titleText,
                navigationIcon = {
                    IconButton(onClick = { nav.pop() }, content = SummaryPreviewScreenSingletons.backIcon)
                },
                actions = {
                    file?.let { f ->
                        IconButton(
                            onClick = { ctx.startActivity(pdf.shareIntentFor(f)) },
                            content = SummaryPreviewScreenSingletons.shareIcon,
                        )
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copying the delegated state into a local lets the else branch smart-cast f to
            // non-null.
            val f = file
            when {
                // failure is checked first, so the error wins over the progress text even though
                // file is also null then.
                failure != null -> Text(failure!!, color = MaterialTheme.colorScheme.error)
                f == null -> Text("Lager medisinoversikt …")
                else -> {
                    Text(f.name, style = MaterialTheme.typography.titleMedium)
                    // Size is rounded up to whole kilobytes: 1500 bytes gives (1500 + 1023) / 1024
                    // = 2 kB, and 1 byte gives 1 kB.
                    Text("${(f.length() + 1023) / 1024} kB PDF med aktive medisiner, doser, lager, resepter og etterlevelse siste 30 dager.")
                    Text("Trykk Del-ikonet for å sende den til legen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
