/*
 * Turns the app's inventory items, medications, dose times and dose logs into a versioned,
 * pretty-printed JSON backup and back again. export maps each entity to its DTO and stamps the
 * current version and wall-clock time. parse decodes the text and rejects any version outside
 * 1..VERSION. restore relies on that check and maps the DTOs back to entities, sending version 1
 * files through convertV1, then passes all four lists to db.restoreAll in one call.
 */
package no.obmevel.meddetsamme.backup

import kotlinx.serialization.json.Json
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.InventoryItem
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.data.Medication

/**
 * Serializes the full local state. `restore` also converts v1 files to the
 * v2 shape.
 */
object BackupSerializer {

    /**
     * ignoreUnknownKeys lets decoding skip fields this build does not know instead of throwing.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    fun export(
        items: List<InventoryItem>,
        meds: List<Medication>,
        doseTimes: List<DoseTime>,
        logs: List<DoseLog>,
    ): String = json.encodeToString(
        BackupFile.serializer(),
        BackupFile(
            version = BackupFile.VERSION,
            exportedAtMillis = System.currentTimeMillis(),
            inventoryItems = items.map { it.toDto() },
            medications = meds.map { it.toDto() },
            doseTimes = doseTimes.map { it.toDto() },
            doseLogs = logs.map { it.toDto() },
        ),
    )

    /**
     * Any decode error is rethrown as IllegalArgumentException with the original as its cause, and
     * require also throws IllegalArgumentException, so callers need to catch only one type. For
     * example, version 0 or VERSION + 1 is rejected here.
     */
    fun parse(text: String): BackupFile {
        val file = try {
            json.decodeFromString(BackupFile.serializer(), text)
        } catch (e: Exception) {
            throw IllegalArgumentException("Ikke en gyldig sikkerhetskopi: ${e.message}", e)
        }
        require(file.version in 1..BackupFile.VERSION) {
            "Ukjent backupversjon ${file.version}"
        }
        return file
    }

    /**
     * Every version of 2 or above is read as the v2 shape, and the version is not checked again
     * here, so pass only files that came through parse.
     */
    suspend fun restore(db: MedDatabase, file: BackupFile) {
        val (items, meds) = if (file.version >= 2) {
            file.inventoryItems.map { it.toEntity() } to
                file.medications.map { it.toEntity() }
        } else {
            // For v1 files the file's inventoryItems list is ignored and both lists are built from
            // the medication DTOs instead.
            convertV1(file.medications)
        }
        // All mapping finishes before this call, so a bad enum name or a missing itemId throws
        // before restoreAll is reached.
        db.restoreAll(
            items = items,
            meds = meds,
            doseTimes = file.doseTimes.map { it.toEntity() },
            logs = file.doseLogs.map { it.toEntity() },
        )
    }

    /**
     * v1 merged identity and stock into one medication row ("Alvedon 500 mg").
     * v2 splits them; the item reuses the medication's id so dose times and
     * logs keep their references.
     */
    private fun convertV1(meds: List<MedicationDto>): Pair<List<InventoryItem>, List<Medication>> {
        // When a v1 field is null the item gets a default: an empty name and strength, unit
        // "dose", form OTHER, 0.0 stock units and 7 lead days.
        val items = meds.map { dto ->
            InventoryItem(
                id = dto.id,
                name = dto.name ?: "",
                strength = dto.strength ?: "",
                unit = dto.unit ?: "dose",
                form = MedForm.valueOf(dto.form ?: "OTHER"),
                atcCode = dto.atcCode,
                packageSize = dto.packageSize,
                stockUnits = dto.inventoryUnits ?: 0.0,
                lowStockLeadDays = dto.lowStockLeadDays ?: 7,
                rxExpiryEpochDay = dto.rxExpiryEpochDay,
                refillsRemaining = dto.refillsRemaining,
            )
        }
        // Each plan's itemId is set to its own id, so every v1 medication becomes exactly one item
        // and one plan with the same id.
        val plans = meds.map { dto ->
            Medication(
                id = dto.id,
                itemId = dto.id,
                withFood = dto.withFood,
                notes = dto.notes,
                active = dto.active,
            )
        }
        return items to plans
    }
}

/**
 * The form is stored by its enum constant name, so renaming a MedForm constant makes older backups
 * fail in toEntity.
 */
private fun InventoryItem.toDto() = InventoryItemDto(
    id = id,
    name = name,
    strength = strength,
    unit = unit,
    form = form.name,
    atcCode = atcCode,
    packageSize = packageSize,
    stockUnits = stockUnits,
    lowStockLeadDays = lowStockLeadDays,
    rxExpiryEpochDay = rxExpiryEpochDay,
    refillsRemaining = refillsRemaining,
)

/**
 * MedForm.valueOf throws IllegalArgumentException on an unknown name. Combined with
 * ignoreUnknownKeys, only unknown keys are tolerated, not unknown values.
 */
private fun InventoryItemDto.toEntity() = InventoryItem(
    id = id,
    name = name,
    strength = strength,
    unit = unit,
    form = MedForm.valueOf(form),
    atcCode = atcCode,
    packageSize = packageSize,
    stockUnits = stockUnits,
    lowStockLeadDays = lowStockLeadDays,
    rxExpiryEpochDay = rxExpiryEpochDay,
    refillsRemaining = refillsRemaining,
)

private fun Medication.toDto() = MedicationDto(
    id = id,
    itemId = itemId,
    withFood = withFood,
    notes = notes,
    active = active,
)

private fun MedicationDto.toEntity() = Medication(
    id = id,
    // A null itemId means this is actually a v1 record landing in the v2
    // shape - non-recoverable here, so fail loudly rather than orphan it.
    itemId = requireNotNull(itemId) { "medication $id mangler itemId i v2-fil" },
    withFood = withFood,
    notes = notes,
    active = active,
)

private fun DoseTime.toDto() = DoseTimeDto(
    id = id,
    medId = medId,
    minuteOfDay = minuteOfDay,
    amount = amount,
    daysOfWeekMask = daysOfWeekMask,
    intervalDays = intervalDays,
    anchorEpochDay = anchorEpochDay,
    cycleActiveDays = cycleActiveDays,
    cycleLengthDays = cycleLengthDays,
    startEpochDay = startEpochDay,
    endEpochDay = endEpochDay,
    seasonStartMmdd = seasonStartMmdd,
    seasonEndMmdd = seasonEndMmdd,
)

private fun DoseTimeDto.toEntity() = DoseTime(
    id = id,
    medId = medId,
    minuteOfDay = minuteOfDay,
    amount = amount,
    daysOfWeekMask = daysOfWeekMask,
    intervalDays = intervalDays,
    anchorEpochDay = anchorEpochDay,
    cycleActiveDays = cycleActiveDays,
    cycleLengthDays = cycleLengthDays,
    startEpochDay = startEpochDay,
    endEpochDay = endEpochDay,
    seasonStartMmdd = seasonStartMmdd,
    seasonEndMmdd = seasonEndMmdd,
)

/**
 * The status is written by its enum name and is read back with DoseStatus.valueOf, so both ends
 * depend on the constant names staying unchanged.
 */
private fun DoseLog.toDto() = DoseLogDto(
    id = id,
    medId = medId,
    doseTimeId = doseTimeId,
    scheduledAtMillis = scheduledAtMillis,
    amount = amount,
    status = status.name,
    actionedAtMillis = actionedAtMillis,
    nagCount = nagCount,
)

/**
 * An unrecognized status string throws here and stops the whole restore.
 */
private fun DoseLogDto.toEntity() = DoseLog(
    id = id,
    medId = medId,
    doseTimeId = doseTimeId,
    scheduledAtMillis = scheduledAtMillis,
    amount = amount,
    status = DoseStatus.valueOf(status),
    actionedAtMillis = actionedAtMillis,
    nagCount = nagCount,
)
