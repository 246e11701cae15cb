/*
 * Tests the app screens through MainActivity, driving them by text and content description the way
 * a person would. A rule chain resets the database and dismisses the startup prompts before the
 * activity launches. Tests that seed data first recreate the activity so the screens load the new
 * rows. The checks go past the UI into the database, the shadowed alarms, the generated PDF and
 * the outgoing share intent.
 */
package no.obmevel.meddetsamme

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import no.obmevel.meddetsamme.backup.BackupManager
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.settings.SettingsStore
import no.obmevel.meddetsamme.ui.backupCardDismissed
import no.obmevel.meddetsamme.ui.batteryPromptDismissed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens through MainActivity, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Not a rule of its own here: it runs inside the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters. The database is reset first and the prompt flags are set next, so the
     * activity launches last with neither battery nor backup card in the way.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(DbReset()).around(object : ExternalResource() {
        override fun before() {
            batteryPromptDismissed = true
            backupCardDismissed = true
        }
    }).around(compose)

    private val db: MedDatabase get() = MedDatabase.get(ctx())

    /**
     * Waits up to 10 seconds for any node containing the text, matched as a substring.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The first editable node whose text contains the label, which is how text fields are found by
     * their labels.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()

    @Test
    fun todayTakesADoseAndUndoRestoresStock() {
        // A dose at minute 0 is already due today, so Today offers "Ta nå" for it.
        val (itemId, _, _) = seedMed(db, name = "Paracet", stock = 10.0, minute = 0)
        // The activity started before the seeding, so it is recreated to load the new rows.
        compose.activityRule.scenario.recreate()
        waitForText("Paracet 500 mg")
        compose.onNodeWithText("Ta nå").performClick()
        waitForText("Tatt")
        // Taking one unit leaves 9 of the 10. Undo brings the stock back to 10.
        compose.waitUntil(10_000) { runBlocking { db.inventoryDao().getById(itemId)!!.stockUnits } == 9.0 }
        compose.onNodeWithText("Angre").performClick()
        compose.waitUntil(10_000) { runBlocking { db.inventoryDao().getById(itemId)!!.stockUnits } == 10.0 }
        compose.onNodeWithContentDescription("Historikk").assertExists()
    }

    @Test
    fun medicineListAndNewMedicineWithItemAndDoseTimeShowsOnToday() {
        compose.onNodeWithContentDescription("Medisiner").performClick()
        waitForText("Ingen medisiner ennå.")
        compose.onNodeWithContentDescription("Legg til ny medisin").performClick()
        field("Navn").performTextInput("Levaxin")
        field("På lager").performTextReplacement("50")
        compose.onNodeWithText("Lagre medisin").performScrollTo().performClick()
        waitForText("Legg til tidspunkt")
        field("Klokkeslett").performTextReplacement("00:01")
        compose.onNodeWithText("Legg til tidspunkt").performScrollTo().performClick()
        waitForText("kl. 00:01 (daglig)")
        compose.onNodeWithText("Avslutt medisin").assertExists()
        // Two presses of back go from the editor to the list and then to Today.
        compose.activity.onBackPressedDispatcher.let { compose.runOnUiThread { it.onBackPressed() } }
        waitForText("Levaxin")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Today shows the time and the name separated by two spaces.
        waitForText("00:01  Levaxin")
    }

    @Test
    fun inventoryAddsItemAndAPackage() {
        compose.onNodeWithContentDescription("Lager").performClick()
        compose.onNodeWithContentDescription("Legg til ny lagervare").performClick()
        // Saving with an empty name is refused with a validation message.
        compose.onNodeWithText("Lagre").performScrollTo().performClick()
        waitForText("Navn mangler")
        field("Navn").performTextInput("Zyrt")
        // Choosing the search suggestion fills the item from the bundled data. Either its ATC code
        // or its package size of 30 must appear.
        compose.onNodeWithText("Zyrtec 10 mg").performClick()
        assertTrue(compose.onAllNodesWithText("R06AE07", substring = true).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithText("30").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Lagre").performScrollTo().performClick()
        waitForText("+1 pakke")
        // The new item starts with no stock, so one package brings it to 30 units.
        compose.onNodeWithText("+1 pakke").performClick()
        compose.waitUntil(10_000) { runBlocking { db.inventoryDao().getAll().single().stockUnits } == 30.0 }
        assertEquals("R06AE07", runBlocking { db.inventoryDao().getAll().single().atcCode })
    }

    @Test
    fun deletingAnItemInUseIsRefused() {
        val (itemId, _, _) = seedMed(db, name = "Ibux")
        compose.onNodeWithContentDescription("Lager").performClick()
        waitForText("Ibux 500 mg")
        compose.onNodeWithText("Ibux 500 mg").performClick()
        compose.onNodeWithText("Slett lagervare").performScrollTo().performClick()
        // The medication still uses the item, so deletion is refused and the row stays.
        waitForText("Kan ikke slette")
        assertEquals("Ibux", runBlocking { db.inventoryDao().getById(itemId)!!.name })
    }

    @Test
    fun historyShowsATakenDoseAndAdherence() {
        val (_, medId, dtId) = seedMed(db, name = "Ibux")
        val at = System.currentTimeMillis() - 3600_000
        // The log's id equals its day's epoch number, the key of that day's header.
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
        runBlocking {
            db.doseLogDao().insert(DoseLog(id = day, medId = medId, doseTimeId = dtId, scheduledAtMillis = at,
                amount = 1.0, status = DoseStatus.TAKEN))
        }
        compose.onNodeWithContentDescription("Historikk").performClick()
        // One taken dose out of one logged gives 100 % adherence.
        waitForText("100 %")
        compose.onNodeWithText("Ibux 500 mg").assertExists()
        compose.onAllNodesWithText("Tatt").onFirst().assertExists()
    }

    @Test
    fun settingsSupplyTimeRearmsTheAlarm() {
        compose.onNodeWithContentDescription("Innstillinger").performClick()
        // Accepting the time picker unchanged saves 09:00 (540 minutes) and re-arms the supply
        // check alarm.
        compose.onNodeWithText("Endre").performClick()
        compose.onNodeWithText("OK").performClick()
        waitFor("alarm") {
            shadowOf(ctx().getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.any {
                // The alarm is identified by the class name of its target component.
                shadowOf(it.operation).savedIntent.component?.className?.endsWith("SupplyCheckReceiver") == true
            }
        }
        assertEquals(9 * 60, SettingsStore(ctx()).supplyCheckMinuteOfDay)
    }

    @Test
    fun backupSettingsRefuseAMismatchAndSaveWritesTheCloudBlob() {
        compose.onNodeWithContentDescription("Innstillinger").performClick()
        compose.onNodeWithContentDescription("Sikkerhetskopi, ikke satt opp. Trykk for å sette opp.").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fields are chosen by position: the sixth and seventh editable fields of the backup form
        // take the passphrase and its confirmation.
        fields[5].performTextInput("frase")
        fields[6].performTextInput("feil")
        compose.onNodeWithText("Passordfrasene er ikke like").assertExists()
        // While the two passphrases differ, Lagre is disabled.
        compose.onNodeWithText("Lagre").assertIsNotEnabled()
        fields[6].performTextReplacement("frase")
        compose.onNodeWithText("Lagre").performScrollTo().performClick()
        waitFor("blob") { BackupManager.cloudBlobFile(ctx()).exists() }
        assertEquals("frase", SettingsStore(ctx()).autoBackupPassphrase)
    }

    @Test
    fun summaryPreviewMakesAPdfAndShares() {
        seedMed(db, name = "Levaxin")
        compose.onNodeWithContentDescription("Innstillinger").performClick()
        compose.onNodeWithText("Vis legeoversikt").performScrollTo().performClick()
        waitForText(".pdf")
        // The preview writes exactly one file under cache/summaries.
        val pdf = File(ctx().cacheDir, "summaries").listFiles()!!.single()
        // Reading as ISO-8859-1 maps each byte to one character, so the PDF header and the
        // text-drawing operator can be matched as strings.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4") && text.contains("(Levaxin 500 mg) Tj"))
        compose.onNodeWithContentDescription("Del PDF").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which must carry the PDF MIME type.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
    }

    @Test
    fun cloudRestoreCardRestoresFromTheBlob() {
        // The blob as a previous install wrote it; this install's database is empty.
        seedMed(db, name = "Sertralin")
        SettingsStore(ctx()).autoBackupPassphrase = "frase"
        runBlocking {
            BackupManager(ctx()).writeCloudBlob()
            // The blob is written first and the database is emptied after, so only the blob holds
            // the data.
            db.restoreAll(emptyList(), emptyList(), emptyList(), emptyList())
        }
        // Recreating makes the start screen find the blob and offer restoring it.
        compose.activityRule.scenario.recreate()
        waitForText("Sikkerhetskopi funnet")
        compose.onNodeWithText("Gjenopprett").performClick()
        field("Passordfrase").performTextInput("frase")
        compose.onNodeWithText("OK").performClick()
        waitForText("Sertralin 500 mg")
        // After the restore, the one medication is back and active.
        assertEquals(1, runBlocking { db.medicationDao().getActive().size })
    }
}
