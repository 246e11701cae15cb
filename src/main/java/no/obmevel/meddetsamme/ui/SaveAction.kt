/*
 * Builds a handler that passes its captured states and scope on to save.
 */
package no.obmevel.meddetsamme.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import no.obmevel.meddetsamme.data.MedDatabase

/**
 * The = { } body returns a lambda, so calling saveAction saves nothing until that lambda runs.
 */
internal fun saveAction(scope: CoroutineScope, newItemForm: ItemFormState, db: MedDatabase, context: Context,
                 selectedItemId: MutableState<Long>, error: MutableState<String?>,
                 medId: MutableState<Long?>, withFood: MutableState<Boolean>,
                 notes: MutableState<String>) = {
    save(scope, newItemForm, db, context, selectedItemId, error, medId, withFood, notes)
}
