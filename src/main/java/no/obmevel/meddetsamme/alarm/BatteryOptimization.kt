package no.obmevel.meddetsamme.alarm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Checks and requests the app's exemption from battery optimization.
 */
object BatteryOptimization {
    fun isExempt(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        // False means battery optimization still applies to the app; requestExemptionIntent asks
        // the user to lift it.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Opens the system's one-tap "allow background activity" dialog.
     */
    fun requestExemptionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
}
