/*
 * Holds a medicine form's editable fields as Compose state, so edits recompose the UI. loadFrom
 * turns a stored InventoryItem into field text, and buildItem parses the fields back, checking
 * name and stock before it returns a new item or sets error.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import no.obmevel.meddetsamme.data.InventoryItem
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.domain.ScheduleText

/**
 * State holder for the medicine form fields, kept as a plain
 * Compose-observable holder.
 */
class ItemFormState {
    var name by mutableStateOf("")
    var strength by mutableStateOf("")
    var unit by mutableStateOf("tablett")
    var form by mutableStateOf(MedForm.TABLET)
    var stock by mutableStateOf("0")
    var packageSize by mutableStateOf("")
    var leadDays by mutableStateOf("7")
    var rxExpiry by mutableStateOf<LocalDate?>(null)
    var refills by mutableStateOf("")
    var atc by mutableStateOf<String?>(null)
    /**
     * buildItem sets this when validation fails and clears it on success, so the UI can read it to
     * show the message.
     */
    var error by mutableStateOf<String?>(null)

    fun loadFrom(item: InventoryItem) {
        name = item.name
        strength = item.strength
        unit = item.unit
        form = item.form
        stock = ScheduleText.amountText(item.stockUnits, "").trim()
        // A null package size leaves the field empty rather than holding a formatted value.
        packageSize = item.packageSize?.let { ScheduleText.amountText(it, "").trim() } ?: ""
        leadDays = item.lowStockLeadDays.toString()
        rxExpiry = item.rxExpiryEpochDay?.let { LocalDate.ofEpochDay(it) }
        refills = item.refillsRemaining?.toString() ?: ""
        atc = item.atcCode
    }

    /** Validates and builds the domain object, or sets [error] and returns null. */
    fun buildItem(id: Long): InventoryItem? {
        // Stock is parsed before the name check, but the name is reported first: a blank name with
        // bad stock gives only "Navn mangler".
        val stockValue = parseAmount(stock)
        if (name.isBlank()) {
            error = "Navn mangler"
            return null
        }
        if (stockValue == null || stockValue < 0) {
            error = "Ugyldig lagerbeholdning"
            return null
        }
        error = null
        // Fallbacks fill in unusable input: a blank unit becomes "dose", unparsable lead days
        // become 7, and blank or non-numeric refills become null; for example, leadDays "x" gives
        // 7.
        return InventoryItem(
            id = id,
            name = name.trim(),
            strength = strength.trim(),
            unit = unit.trim().ifBlank { "dose" },
            form = form,
            atcCode = atc,
            packageSize = parseAmount(packageSize),
            stockUnits = stockValue,
            lowStockLeadDays = leadDays.toIntOrNull() ?: 7,
            rxExpiryEpochDay = rxExpiry?.toEpochDay(),
            refillsRemaining = refills.trim().toIntOrNull()
        )
    }
}
